#!/usr/bin/env bash
# Installs (if missing) and starts the MariaDB server, then creates the two databases that the
# library reads and writes, the netvue user, and loads the schemas. Safe to run again.
set -eu
here=$(cd "$(dirname "$0")/.." && pwd)

if ! command -v mysqld_safe >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    # a pid file left by a server that was killed would stop mysqld_safe
    rm -f /run/mysqld/mysqld.pid
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do
        mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

mysql --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS intravue;
CREATE DATABASE IF NOT EXISTS IvMonitor;
CREATE USER IF NOT EXISTS 'netvue'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'netvue'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL ON intravue.* TO 'netvue'@'localhost', 'netvue'@'127.0.0.1';
GRANT ALL ON IvMonitor.* TO 'netvue'@'localhost', 'netvue'@'127.0.0.1';
SQL
mysql --protocol=socket -uroot intravue < "$here/src/main/resources/sql/intravue.sql"
mysql --protocol=socket -uroot IvMonitor < "$here/src/main/resources/sql/ivmonitor.sql"
