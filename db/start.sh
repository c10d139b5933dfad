#!/usr/bin/env bash
# Installs MariaDB when it is missing, starts it when it is not running, then creates the
# clay database and user and loads the schema.  Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mysqld_safe >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q mariadb-server
fi

if ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    nohup mysqld_safe >/dev/null 2>&1 &
    for i in $(seq 1 60); do
        mysqladmin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
    mysqladmin ping --silent >/dev/null
fi

mysql -u root <<'SQL'
create database if not exists clay;
create user if not exists 'clay'@'%' identified by 'clay';
grant all on clay.* to 'clay'@'%';
SQL
mysql -u clay -pclay clay < src/main/resources/clay-schema.sql
echo "MariaDB is running with the clay database."
