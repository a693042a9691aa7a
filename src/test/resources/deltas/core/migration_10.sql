insert into item values ('ten');
