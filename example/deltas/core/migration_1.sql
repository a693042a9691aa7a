# Customers of the shop
create table customer (id integer primary key, name varchar(100));
