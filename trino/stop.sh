#!/usr/bin/env bash
# Stops the Trino server that start.sh started.
here=$(cd "$(dirname "$0")" && pwd)
"$here/dist/trino-server-core-476/bin/launcher" stop --etc-dir="$here/etc" --data-dir="$here/dist/data"
