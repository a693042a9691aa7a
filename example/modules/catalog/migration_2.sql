insert into category (id, name) values (1, 'Books');
insert into category (id, name) values (2, 'Music');
