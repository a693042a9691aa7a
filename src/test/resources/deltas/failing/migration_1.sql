# The first statement runs and the second fails: neither may stay
insert into item values ('one');
Not a statement: the migration fails here
