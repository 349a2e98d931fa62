#!/usr/bin/env bash
# Runs a command (the tests, or the app's start) with what the app needs on this machine: the
# Debian packages of the build (installed when missing) and the stand-in servers, stopped after.
set -u
cd "$(dirname "$0")/.."
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null || exit 1
fi

# The backend stand-in, on 127.0.0.1:80; its "SMS" go to target/sms-outbox.txt.
mkdir -p target/backend-classes
javac -nowarn -d target/backend-classes stubs/backend/*.java || exit 1
: > target/sms-outbox.txt
java -cp target/backend-classes BackendServer 80 target/sms-outbox.txt > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.1; done

"$@"
