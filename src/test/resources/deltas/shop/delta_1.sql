create table shelf (id integer)|insert into shelf values (1)
