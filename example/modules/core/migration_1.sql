# Version 1 of the core module is installed with the module itself: the module table
# stores it as applied, so this script is not run.
