At or below the stored version: running this file fails the test
