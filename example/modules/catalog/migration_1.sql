# Categories of the catalog module
create table category (id integer primary key, name varchar(100));
