#!/usr/bin/env bash
# Runs a command (the tests, or the app's start) with what the app needs on this machine: the
# Debian packages of the build and the chat server (installed when missing) and the stand-in
# servers, stopped after.
set -u
cd "$(dirname "$0")/.."
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v prosody >/dev/null || need="$need prosody"
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null || exit 1
  # The package starts its own service; the chat server here runs from stubs/prosody instead.
  service prosody stop >/dev/null 2>&1 || true
fi

# The backend stand-in, over HTTPS on 127.0.0.1:443 with a self-signed certificate for
# backend.example made here; its "SMS" go to target/sms-outbox.txt.
mkdir -p target/backend-classes
javac -nowarn -d target/backend-classes stubs/backend/*.java || exit 1
rm -f target/backend.p12
keytool -genkeypair -noprompt -alias backend.example -keyalg RSA -keysize 2048 -validity 30 \
  -dname "CN=backend.example" -ext "SAN=dns:backend.example" \
  -keystore target/backend.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || exit 1
: > target/sms-outbox.txt
java -Djavax.net.ssl.keyStore=target/backend.p12 -Djavax.net.ssl.keyStorePassword=changeit -Djavax.net.ssl.keyStoreType=PKCS12 \
  -cp target/backend-classes BackendServer 443 target/sms-outbox.txt > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done

# The chat server (prosody) behind XMPP.HOST, on 127.0.0.1:5222.
. stubs/prosody/start.sh

# The tests' JVM trusts the backend's certificate too (truststore.p12, made by start.sh).
keytool -exportcert -alias backend.example -keystore target/backend.p12 -storetype PKCS12 -storepass changeit -file target/backend.crt >/dev/null 2>&1 &&
keytool -importcert -noprompt -alias backend.example -file target/backend.crt \
  -keystore target/chat/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || exit 1

"$@"
