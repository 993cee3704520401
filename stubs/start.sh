#!/usr/bin/env bash
# Starts the stand-in servers of stubs/: Debian's prosody (XMPP, 127.0.0.1:8080) and StubServer
# (http 127.0.0.1:9090 as the proxy for every http URL, https 127.0.0.1:443 for the rewards portal).
# Installs prosody when missing and makes the portal's self-signed certificate under target/stubs.
set -e
cd "$(dirname "$0")/.."
W=$PWD/target/stubs
bash stubs/stop.sh
rm -rf $W/prosody && mkdir -p $W/prosody $W/classes
command -v prosody >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody; }
STUB_PROSODY_DATA=$W/prosody nohup prosody --config $PWD/stubs/prosody.cfg.lua -F > $W/prosody.out 2>&1 &
echo $! > $W/prosody.pid
if [ ! -f $W/truststore.jks ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.rewards-portal.example \
    -ext SAN=dns:www.rewards-portal.example -keystore $W/keystore.jks -storepass changeit -keypass changeit
  keytool -exportcert -alias portal -keystore $W/keystore.jks -storepass changeit -file $W/portal.cer
  keytool -importcert -noprompt -alias portal -file $W/portal.cer -keystore $W/truststore.jks -storepass changeit
fi
[ -s $W/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=$W/cp.txt
javac -nowarn -cp "$(cat $W/cp.txt)" -d $W/classes stubs/StubServer.java
nohup java -cp "$W/classes:$(cat $W/cp.txt)" StubServer 9090 443 stubs/data $W > $W/server.log 2>&1 &
echo $! > $W/server.pid
for i in $(seq 100); do
  grep -q '^ready' $W/server.log 2>/dev/null && { echo "stubs: ready"; exit 0; }
  kill -0 $(cat $W/server.pid) 2>/dev/null || break
  sleep 0.3
done
echo "stubs: failed to start"; cat $W/server.log $W/prosody.out; exit 1
