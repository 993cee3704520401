#!/usr/bin/env bash
# Runs a command with the stand-in servers of stubs/ up, and stops them afterwards.
cd "$(dirname "$0")/.."
bash stubs/start.sh || exit 1
"$@"
status=$?
bash stubs/stop.sh
exit $status
