#!/usr/bin/env bash
# Stand-in XMPP server for runs and tests: starts Debian's Prosody (apt-get install prosody) with
# prosody.cfg.lua beside this file, on 127.0.0.1:5222, with a fresh data folder, a self-signed
# certificate and the accounts that the app's runs, XMPPService and the tests use.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cfg="$here/prosody.cfg.lua"
data=/tmp/xmppclient-prosody
if [ -f "$data/prosody.pid" ]; then
  kill "$(cat "$data/prosody.pid")" 2>/dev/null || true
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null || break; sleep 0.2; done
fi
rm -rf "$data" && mkdir -p "$data"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=xmpp.example \
  -keyout "$data/xmpp.key" -out "$data/xmpp.crt" 2>/dev/null
for account in tester anna bert emil fred gina hank ivan user contact USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER; do
  [[ $account == *:* ]] || account=$account:secret
  prosodyctl --config "$cfg" register "${account%%:*}" xmpp.example "${account#*:}"
done
nohup prosody --config "$cfg" > "$data/stdout.log" 2>&1 &
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start; see $data" >&2; exit 1
