#!/usr/bin/env bash
# Starts the local PostgreSQL server if it is stopped and creates the project's database if it is absent.
# Idempotent; reads the database name from conf/database_params.conf.
set -euo pipefail
cd "$(dirname "$0")/.."
url=$(sed -n 's/^url=//p' conf/database_params.conf)
db=${url##*/}; db=${db%%\?*}
if ! pg_isready -h 127.0.0.1 -p 5432 -q; then
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -n 1)" main start
    for i in $(seq 1 30); do pg_isready -h 127.0.0.1 -p 5432 -q && break; sleep 1; done
fi
if [ "$(psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$db'")" != "1" ]; then
    psql -h 127.0.0.1 -U postgres -qc "CREATE DATABASE \"$db\""
fi
echo "database $db ready"
