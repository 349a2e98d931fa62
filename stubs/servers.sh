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
"$@"
