#!/bin/bash
# Local stand-in for the app's remote services: stops the replacement server started by start.sh.
# Usage: stop.sh [workdir]   (default: target/server of this checkout)
WORK="${1:-$(cd "$(dirname "$0")" && pwd)/../../target/server}"
if [ -f "$WORK/server.pid" ]; then
    PID="$(cat "$WORK/server.pid")"
    kill "$PID" 2>/dev/null
    for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    rm -f "$WORK/server.pid"
    echo "local services stopped"
fi
