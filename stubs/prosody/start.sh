# Stand-in chat server for tests and tries on this machine, sourced by stubs/servers.sh from the
# project root (after the backend has started; root is needed for setpriv). Debian's prosody 0.12
# serves XMPP.HOST "xmpp-server.example" on 127.0.0.1:5222 with STARTTLS required, configured by
# prosody.cfg.lua and mod_app_auth.lua here; all it writes is in target/chat/ (made fresh here),
# with truststore.p12 (password "changeit"), the tests' JVM's trust for its self-signed certificate.
# App users get an account on their first sign-in with the app's shared chat password; "support"
# exists from the start with the password "support-pass"; in-band registration is on.
chat_dir="$PWD/target/chat"
chat_stop() {
  local pid=""
  [ -f "$chat_dir/prosody.pid" ] && pid=$(cat "$chat_dir/prosody.pid" 2>/dev/null)
  [ -n "$pid" ] || pid=${chat_pid:-}
  # only a prosody of this config (a stale pidfile's pid may have been reused)
  if [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null < "/proc/$pid/cmdline" | grep -q "stubs/prosody/prosody.cfg.lua"; then
    kill -TERM "$pid"
    for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
  fi
  return 0
}
chat_stop   # a prosody left over from an earlier run (its pidfile is still there)
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "servers.sh: 127.0.0.1:5222 is already in use (the system prosody? service prosody stop)" >&2
  exit 1
fi
rm -rf "$chat_dir"
mkdir -p "$chat_dir/certs" "$chat_dir/data" || exit 1
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=xmpp-server.example" \
  -addext "subjectAltName=DNS:xmpp-server.example" \
  -keyout "$chat_dir/certs/xmpp-server.example.key" \
  -out "$chat_dir/certs/xmpp-server.example.crt" 2>"$chat_dir/openssl.log" || exit 1
chmod 600 "$chat_dir/certs/xmpp-server.example.key"
keytool -importcert -noprompt -alias xmpp-server.example \
  -file "$chat_dir/certs/xmpp-server.example.crt" \
  -keystore "$chat_dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || exit 1
chown -R prosody:prosody "$chat_dir/certs" "$chat_dir/data"
chown prosody:prosody "$chat_dir"
setpriv --reuid=prosody --regid=prosody --init-groups \
  prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" -F > "$chat_dir/prosody.out" 2>&1 &
chat_pid=$!
trap 'kill $backend 2>/dev/null; chat_stop' EXIT
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
  kill -0 $chat_pid 2>/dev/null || break
  sleep 0.1
done
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "servers.sh: the chat server did not start; see target/chat/prosody.log and prosody.out:" >&2
  tail -n 20 "$chat_dir/prosody.out" "$chat_dir/prosody.log" >&2 2>/dev/null
  exit 1
fi
