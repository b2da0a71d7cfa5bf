-- Stand-in XMPP server for runs and tests: Debian's Prosody on this machine, domain xmpp.example.
-- start-xmpp.sh lays a fresh data folder and certificate each start and registers the accounts.
local data = "/tmp/xmppclient-prosody"
data_path = data
pidfile = data .. "/prosody.pid"
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
log = { debug = data .. "/prosody.log" }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
certificates = data
ssl = { key = data .. "/xmpp.key", certificate = data .. "/xmpp.crt" }
modules_enabled = { "roster", "saslauth", "legacyauth", "tls", "disco", "private", "vcard", "ping" }
modules_disabled = { "s2s", "offline" }

VirtualHost "xmpp.example"

Component "conference.xmpp.example" "muc"
muc_room_locking = false

Component "proxy.xmpp.example" "proxy65"
