#!/usr/bin/env bash
# Starts the stub server (stand-in for the subscription, pairing and update hosts) on port 443.
# Certificate, truststore, live release file, log and pid go to stubs/run/.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"
server="$here/server"
mkdir -p "$run"

if [ ! -s "$run/cert.pem" ] || [ ! -s "$run/key.pem" ]; then
    san="IP:127.0.0.1"
    for name in $(awk '!/^#/ { for (i = 2; i <= NF; i++) print $i }' "$server/hosts" | sort -u); do
        san="$san,DNS:$name"
    done
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Jarvice stub server" \
        -addext "subjectAltName=$san" -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
    rm -f "$run/truststore.p12"
fi
if [ ! -s "$run/truststore.p12" ]; then
    keytool -importcert -noprompt -storetype PKCS12 -keystore "$run/truststore.p12" \
        -storepass changeit -alias stub -file "$run/cert.pem" >/dev/null
fi
cp "$server/data/update.json" "$run/update.json"

if [ -s "$run/server.pid" ] && kill -0 "$(cat "$run/server.pid")" 2>/dev/null; then
    old="$(cat "$run/server.pid")"
    kill "$old"
    for _ in $(seq 50); do kill -0 "$old" 2>/dev/null || break; sleep 0.1; done
fi

nohup python3 "$server/stub_server.py" --data "$server/data" --release "$run/update.json" \
    --cert "$run/cert.pem" --key "$run/key.pem" --port 443 >"$run/server.log" 2>&1 &
echo $! >"$run/server.pid"

for _ in $(seq 100); do
    if curl -s -o /dev/null --max-time 1 --cacert "$run/cert.pem" \
        --resolve pairing-service.example:443:127.0.0.1 https://pairing-service.example/api/app/update; then
        echo "stub server up (pid $(cat "$run/server.pid")), log $run/server.log"
        exit 0
    fi
    kill -0 "$(cat "$run/server.pid")" 2>/dev/null || break
    sleep 0.1
done
echo "stub server did not come up; see $run/server.log" >&2
exit 1
