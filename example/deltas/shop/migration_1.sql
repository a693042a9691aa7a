create table product (id integer primary key, title varchar(100), price decimal(10,2));
insert into product (id, title, price) values (1, 'Tea', 3.50);
