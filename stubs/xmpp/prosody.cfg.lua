-- Stand-in for the chat server: Debian's prosody on loopback (see README, "Stand-ins in stubs/").
-- prosody.sh copies this file into its run folder and replaces @DIR@ with that folder.
run_as_root = true  -- CI runs as root; without this prosody refuses to start and hangs
pidfile = "@DIR@/prosody.pid"; data_path = "@DIR@/data"; log = { info = "@DIR@/prosody.log" }
c2s_ports = { 15223 }; interfaces = { "127.0.0.1" }; s2s_ports = {}; http_ports = {}; https_ports = {}
c2s_require_encryption = false; allow_unencrypted_plain_auth = true; authentication = "internal_plain"
ssl = { key = "@DIR@/certs/localhost.key"; certificate = "@DIR@/certs/localhost.crt" }  -- the app signs in over TLS only
allow_registration = true  -- the server stand-in creates each user's account in-band
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "presence", "message", "iq" }
modules_disabled = { "s2s" }
VirtualHost "localhost"
