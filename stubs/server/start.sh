#!/bin/bash
# Local stand-in for the app's remote services: builds and starts the replacement server.
# Usage: start.sh [workdir]   (default: target/server of this checkout)
# Compiles it, makes once its certificate (server.p12) and a trust store (truststore.p12, password
# changeit), writes hosts (every *.example host of the app -> 127.0.0.1), starts it on 127.0.0.1:80
# and :443 (server.log, stats.log, server.pid) and waits for both ports. Idempotent.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
WORK="${1:-$HERE/../../target/server}"
mkdir -p "$WORK"
WORK="$(cd "$WORK" && pwd)"
up() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if [ -f "$WORK/server.pid" ] && kill -0 "$(cat "$WORK/server.pid")" 2>/dev/null && up; then
    echo "local services already running (pid $(cat "$WORK/server.pid"))"
    exit 0
fi
rm -f "$WORK/server.pid"

javac -nowarn -encoding UTF-8 -d "$WORK/classes" "$HERE"/*.java

HOSTS="$(grep -rhoE '[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*\.example\b' "$HERE/../../src/main/java" "$HERE" 2>/dev/null | sort -u)"
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$WORK/hosts"

SAN="$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)dns:localhost,ip:127.0.0.1"
if [ ! -f "$WORK/server.p12" ] || [ "$(cat "$WORK/san.txt" 2>/dev/null)" != "$SAN" ]; then
    rm -f "$WORK/server.p12" "$WORK/truststore.p12" "$WORK/server.crt"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=local services" \
        -ext "SAN=$SAN" -storetype PKCS12 -keystore "$WORK/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -rfc -alias server -keystore "$WORK/server.p12" -storetype PKCS12 -storepass changeit \
        -file "$WORK/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias server -file "$WORK/server.crt" -storetype PKCS12 \
        -keystore "$WORK/truststore.p12" -storepass changeit >/dev/null 2>&1
    echo "$SAN" > "$WORK/san.txt"
fi

nohup setsid java -Djava.awt.headless=true -cp "$WORK/classes" LocalServices "$HERE" "$WORK" \
    > "$WORK/server.log" 2>&1 < /dev/null &
for i in $(seq 1 150); do
    if [ -f "$WORK/server.pid" ] && up; then
        echo "local services running (pid $(cat "$WORK/server.pid")); JVM flags: -Djdk.net.hosts.file=$WORK/hosts" \
            "-Djavax.net.ssl.trustStore=$WORK/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
            "-Djavax.net.ssl.trustStoreType=PKCS12"
        exit 0
    fi
    sleep 0.2
done
echo "local services did not start:" >&2
tail -20 "$WORK/server.log" >&2
exit 1
