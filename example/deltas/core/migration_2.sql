alter table customer add column email varchar(100);
insert into customer (id, name, email) values (1, 'First customer', 'first@example.org');
