# migration_10 fills this table, so it runs after this file or fails
create table item (name varchar(20));
insert into item values ('two');
