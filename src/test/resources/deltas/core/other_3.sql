Not named for the prefix: running this file fails the test
