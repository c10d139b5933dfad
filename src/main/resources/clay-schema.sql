-- The tables and the procedure that Clay queries.  Model classes add their own tables
-- (StorableObjectUtilities.generateTableSchema) and rows of classNameCodes and
-- StorableRelationships.  Load it as the application user: getNextIds must be its own.

-- The dbid sequence.  Non-transactional, so that a rolled back transaction never hands out
-- the same ids twice.
create table if not exists dbidtable (
    i bigint not null
) engine = MyISAM;
insert into dbidtable (i) select 0 from dual where not exists (select * from dbidtable);

create table if not exists classNameCodes (
    classCode integer not null primary key,
    className varchar(255) not null unique
);

create table if not exists StorableRelationships (
    containerClassName varchar(255) not null,
    containerFieldName varchar(255) not null,
    childClassName     varchar(255) not null,
    childFieldName     varchar(255),
    sortFieldName      varchar(255),
    sortDirection      varchar(16) not null default '',
    singularName       varchar(255),
    primary key (containerClassName, containerFieldName)
);

create table if not exists storableAttributes (
    dbid      bigint not null,
    classCode integer not null,
    type      integer not null,
    name      varchar(255) not null,
    value     text,
    primary key (dbid, name),
    key (classCode),
    key (name)
);

-- Reserves the ids first..last, both included.
drop procedure if exists getNextIds;
delimiter //
create procedure getNextIds(in batch integer, out first integer, out last integer)
begin
    update dbidtable set i = last_insert_id(i + batch);
    set last = last_insert_id();
    set first = last - batch + 1;
end //
delimiter ;
