#!/usr/bin/env bash
# Stops the stub server started by stubs/start.sh.
run="$(cd "$(dirname "$0")" && pwd)/run"
if [ -s "$run/server.pid" ] && kill -0 "$(cat "$run/server.pid")" 2>/dev/null; then
    kill "$(cat "$run/server.pid")"
    echo "stub server stopped"
fi
rm -f "$run/server.pid"
