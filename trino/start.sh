#!/usr/bin/env bash
# Starts a local Trino 476 on port 8080 with the catalog oracle (memory connector), unless one
# already answers there, then creates the schema and table that TrinoInsertUDF.main() writes to.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dist=$here/dist
java25=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
server=$dist/trino-server-core-476
cli="$java25/bin/java --enable-native-access=ALL-UNNAMED -jar $dist/trino-cli-476-executable.jar --server localhost:8080 --user admin"

if [ ! -d "$server/plugin/memory" ]; then
    for a in trino-server-core:476:tar.gz trino-memory:476:zip trino-cli:476:jar:executable; do
        mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
            -Dartifact=io.trino:$a -DoutputDirectory="$dist"
    done
    tar xzf "$dist/trino-server-core-476.tar.gz" -C "$dist"
    (cd "$dist" && jar xf trino-memory-476.zip)
    mv "$dist/trino-memory-476" "$server/plugin/memory"
fi

if ! $cli --execute 'SELECT 1' >/dev/null 2>&1; then
    "$server/bin/launcher" start --jvm-dir="$java25" --etc-dir="$here/etc" --data-dir="$dist/data"
    for i in $(seq 120); do
        $cli --execute 'SELECT 1' >/dev/null 2>&1 && break
        [ "$i" -lt 120 ] || { echo "Trino did not answer"; exit 1; }
        sleep 2
    done
fi

$cli --execute 'CREATE SCHEMA IF NOT EXISTS oracle.taldadex;
CREATE TABLE IF NOT EXISTS oracle.taldadex.trino_test (id decimal(10,0), name varchar(255),
    location varchar(255), created_at timestamp(3), updated_at timestamp(3))'
echo "Trino is up on localhost:8080"
