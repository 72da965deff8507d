#!/usr/bin/env bash
# Starts or stops the shared XMPP stand-in (prosody on 127.0.0.1:15223, virtual host "localhost").
# Both are idempotent: start does nothing when the port already answers, stop nothing when no
# instance of this folder runs. Run folder: $U_XMPP_DIR, default /tmp/u-xmpp.
set -euo pipefail
dir=${U_XMPP_DIR:-/tmp/u-xmpp}
up() { (exec 3<>/dev/tcp/127.0.0.1/15223) 2>/dev/null; }
case "${1:-start}" in
  start)
    up && exit 0
    mkdir -p "$dir/data" "$dir/certs"
    [ -f "$dir/certs/localhost.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
      -keyout "$dir/certs/localhost.key" -out "$dir/certs/localhost.crt" 2>/dev/null   # self-signed, for TLS
    sed "s|@DIR@|$dir|g" "$(dirname "$0")/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
    prosody --config "$dir/prosody.cfg.lua" -D
    for _ in $(seq 50); do up && exit 0; sleep 0.1; done
    cat "$dir/prosody.log" >&2; exit 1 ;;
  stop)
    [ -f "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null || true ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
