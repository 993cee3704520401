-- Stand-in XMPP server for the stubs: Debian's prosody with the two virtual hosts the app and the
-- admin side use, in-band registration, no TLS and plain auth, client port 127.0.0.1:8080.
-- start.sh runs it in the foreground with its data under target/stubs/prosody.
run_as_root = true
daemonize = false
data_path = os.getenv("STUB_PROSODY_DATA")
pidfile = os.getenv("STUB_PROSODY_DATA") .. "/prosody.pid"
interfaces = { "127.0.0.1" }
c2s_ports = { 8080 }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "presence", "message", "iq" }
modules_disabled = { "s2s", "tls" }
allow_registration = true
registration_whitelist = { "127.0.0.1", "::1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
certificates = os.getenv("STUB_PROSODY_DATA")
log = { info = os.getenv("STUB_PROSODY_DATA") .. "/prosody.log", error = "*stderr" }

VirtualHost "xmpp.example"
VirtualHost "xmpp-server.example"
