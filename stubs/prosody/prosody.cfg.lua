-- Stand-in chat server for tests and tries on this machine: the config of Debian's prosody (0.12)
-- playing the app's XMPP server XMPP.HOST = "xmpp-server.example" on 127.0.0.1:5222 (TLS required).
-- Not for production. Started and stopped by stubs/servers.sh (through stubs/prosody/start.sh):
--   setpriv --reuid=prosody --regid=prosody --init-groups prosody --config /abs/path/to/this/file -F
-- Everything it writes (cert, key, data, pidfile, log) lives in <project>/target/chat/, which the
-- start script makes fresh each run; give --config as an absolute path (the paths below are derived
-- from this file's directory), or set CHAT_DIR in the environment to put target/chat elsewhere.
-- CHAT_LOG_LEVEL=debug in the environment logs every stanza (SASL credentials included).

local config_dir = CFG_CONFIGDIR or "."          -- directory of this file (set by prosody)
local chat_dir = ENV_CHAT_DIR or (config_dir .. "/../../target/chat")

-- Listen for clients on loopback only, plain port 5222 with STARTTLS; no other listeners.
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
c2s_require_encryption = true

-- Modules: only what the app and its tests use. mod_app_auth is in this directory.
plugin_paths = { config_dir }
modules_enabled = {
	"app_auth";   -- PLAIN "user@host" -> "user", first-login provisioning, support account
	"saslauth";
	"tls";
	"roster";
	"disco";
	"register";   -- in-band registration (XMPP.register / AccountManager.createAccount)
	"ping";
	"posix";      -- pidfile and TERM handling
}
-- s2s is auto-loaded by prosody and would listen on 5269; nothing here opens HTTP/BOSH/components.
modules_disabled = { "s2s"; "s2s_auth_certs" }
s2s_ports = { }

allow_registration = true
authentication = "internal_hashed"
storage = "internal"

-- The password every app user signs in with (XMPP.login), and accounts made at start.
app_auth_shared_password = "<xmpp-password>"
app_auth_accounts = { support = "support-pass" }

data_path = chat_dir .. "/data"
pidfile = chat_dir .. "/prosody.pid"
certificates = chat_dir .. "/certs"
log = {
	{ levels = { min = ENV_CHAT_LOG_LEVEL or "info" }, to = "file", filename = chat_dir .. "/prosody.log" };
}

VirtualHost "xmpp-server.example"
	ssl = {
		certificate = chat_dir .. "/certs/xmpp-server.example.crt";
		key = chat_dir .. "/certs/xmpp-server.example.key";
	}
