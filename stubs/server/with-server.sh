#!/bin/bash
# Local stand-in for the app's remote services: runs a command with the replacement server up,
# then stops the server. Usage: with-server.sh command [args...]
HERE="$(cd "$(dirname "$0")" && pwd)"
bash "$HERE/start.sh" || exit 1
"$@"
rc=$?
bash "$HERE/stop.sh"
exit $rc
