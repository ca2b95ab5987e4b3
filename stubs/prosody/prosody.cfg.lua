-- Prosody configuration for the app's XMPP server (Debian's Prosody 0.12). stubs/start.sh writes
-- it to the run directory with @RUN@ and @STUBS@ replaced.
daemonize = false
run_as_root = true
certificates = "@RUN@"
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/prosody-data"
plugin_paths = { "@STUBS@/prosody" }
log = { info = "@RUN@/prosody.log" }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "private"; "vcard_legacy"; "version"; "uptime"; "time"; "ping";
	"blocklist"; "lastactivity_abierto"; "fallo_sasl";
}
modules_disabled = { "s2s"; "posix" }

-- Smack 4.0.7 has no SCRAM: PLAIN, over STARTTLS only.
authentication = "internal_plain"
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
c2s_ports = { 5222 }
interfaces = { "127.0.0.1" }

VirtualHost "messenger.example"
	ssl = { key = "@RUN@/messenger.example.key"; certificate = "@RUN@/messenger.example.crt" }

Component "muc.messenger.example" "muc"
	modules_enabled = { "muc_propietarios" }
	muc_room_default_persistent = true
	-- The app joins a room for each operation and gets its messages as copies, so a join replays no history.
	max_history_messages = 0
