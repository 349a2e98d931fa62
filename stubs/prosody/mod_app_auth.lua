-- Stand-in chat server for tests and tries on this machine: a prosody (0.12) module loaded by
-- stubs/prosody/prosody.cfg.lua. Not for production. It makes prosody accept the app's sign-in:
--  * Smack 4.0 sends the whole login name "p<user>@xmpp-server.example" as the SASL PLAIN
--    authentication id, which prosody refuses; for this host it is rewritten to "p<user>"
--    before mod_saslauth sees it (the app's real chat server accepted it as is).
--  * All app users share one password (app_auth_shared_password). A local user signing in with
--    PLAIN and that password for the first time gets an account, then normal auth proceeds.
--  * The accounts in app_auth_accounts (e.g. the support agent) are created when the server starts
--    (and on a first sign-in with their password, should the module be loaded later).

local usermanager = require "core.usermanager";
local base64 = require "util.encodings".base64;
local stringprep = require "util.encodings".stringprep;
local jid_split = require "util.jid".split;

local host = module.host;
local shared_password = module:get_option_string("app_auth_shared_password");
local accounts = module:get_option("app_auth_accounts", {});

local function ensure_account(username, password)
	if usermanager.user_exists(username, host) then
		return true;
	end
	local ok, err = usermanager.create_user(username, password, host);
	if ok then
		module:log("info", "Provisioned account %s@%s", username, host);
	else
		module:log("error", "Could not provision account %s@%s: %s", username, host, tostring(err));
	end
	return ok;
end

-- Looks at a SASL PLAIN message (auth or response); rewrites "node@<this host>" and provisions.
local function handle_plain(session, stanza)
	if session.type ~= "c2s_unauthed" then return; end
	local encoded = stanza:get_text();
	if not encoded or encoded == "" or encoded == "=" then return; end
	local message = base64.decode(encoded);
	if not message then return; end -- mod_saslauth answers incorrect-encoding
	local authzid, authcid, password = message:match("^([^%z]*)%z([^%z]+)%z([^%z]+)$");
	if not authcid then return; end

	if authcid:find("@", 1, true) then
		local node, domain, resource = jid_split(authcid);
		if node and not resource and stringprep.nameprep(domain or "") == host then
			module:log("debug", "Rewriting PLAIN authentication id %s to %s", authcid, node);
			authcid = node;
			for i = #stanza, 2, -1 do stanza[i] = nil; end -- one text node, as mod_saslauth reads [1]
			stanza[1] = base64.encode(authzid .. "\0" .. authcid .. "\0" .. password);
		end
	end

	local username = stringprep.nodeprep(authcid);
	if not username or username == "" then return; end
	local fixed = accounts[username];
	if fixed ~= nil then
		if password == fixed then ensure_account(username, fixed); end
	elseif shared_password and password == shared_password then
		ensure_account(username, password);
	end
end

-- Priority above mod_saslauth's handlers (0); returning nothing lets them run next.
module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function (event)
	if event.stanza.attr.mechanism == "PLAIN" then
		handle_plain(event.origin, event.stanza);
	end
end, 10);

-- PLAIN without an initial response sends the credentials in a <response/>.
module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:response", function (event)
	local handler = event.origin.sasl_handler;
	if handler and handler.selected == "PLAIN" then
		handle_plain(event.origin, event.stanza);
	end
end, 10);

module:hook_global("server-started", function ()
	for username, password in pairs(accounts) do
		ensure_account(username, password);
	end
end);
