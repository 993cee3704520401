#!/usr/bin/env bash
# Stops the stand-in servers that stubs/start.sh started.
cd "$(dirname "$0")/.."
for p in target/stubs/server.pid target/stubs/prosody.pid; do
  [ -f $p ] && kill $(cat $p) 2>/dev/null; rm -f $p
done
sleep 0.5
exit 0
