#!/usr/bin/env bash
# Starts the stand-in for the open-data server (Server.java) in the background unless it is already running.
# Makes state/: server.p12 + truststore.p12 (keytool, password changeit), tus.sqlite (from src/main/sql/tus.sql),
# server.pid and server.log. Stop it with: kill "$(cat stubs/server/state/server.pid)"
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="$DIR/state"
SQL="$DIR/../../src/main/sql/tus.sql"
PASS=changeit

answering() { (exec 3<>/dev/tcp/127.0.0.1/80 && exec 4<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
running() { [ -f "$STATE/server.pid" ] && grep -qs Server.java "/proc/$(cat "$STATE/server.pid")/cmdline"; }

mkdir -p "$STATE"
exec 9> "$STATE/start.lock"
flock 9
if answering; then
    echo "Servidor de datos abiertos ya en marcha"
    exit 0
fi

if ! running; then
    if [ ! -f "$STATE/server.p12" ] || [ ! -f "$STATE/truststore.p12" ]; then
        rm -f "$STATE/server.p12" "$STATE/truststore.p12" "$STATE/server.cer"
        keytool -genkeypair -alias datos -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=datos.calnono.es" \
            -ext "SAN=dns:datos.calnono.es,dns:fares-server.example,dns:localhost" \
            -keystore "$STATE/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
        keytool -exportcert -alias datos -keystore "$STATE/server.p12" -storepass "$PASS" -file "$STATE/server.cer"
        keytool -importcert -noprompt -alias datos -file "$STATE/server.cer" \
            -keystore "$STATE/truststore.p12" -storetype PKCS12 -storepass "$PASS"
        rm -f "$STATE/server.cer"
    fi

    if [ -f "$SQL" ] && { [ ! -f "$STATE/tus.sqlite" ] || [ "$SQL" -nt "$STATE/tus.sqlite" ]; }; then
        rm -f "$STATE/tus.sqlite.tmp"
        sqlite3 -bail "$STATE/tus.sqlite.tmp" ".read '$SQL'"
        mv "$STATE/tus.sqlite.tmp" "$STATE/tus.sqlite"
    elif [ ! -f "$STATE/tus.sqlite" ]; then
        echo "Aviso: falta $SQL; sin horarios no hay estimaciones ni base de datos que descargar" >&2
    fi

    cd "$DIR"
    nohup java Server.java "$DIR" >> "$STATE/server.log" 2>&1 < /dev/null 9>&- &
    echo $! > "$STATE/server.pid"
fi

for _ in $(seq 1 120); do
    if answering; then
        echo "Servidor de datos abiertos en marcha, PID $(cat "$STATE/server.pid")"
        exit 0
    fi
    running || break
    sleep 0.5
done
echo "El servidor de datos abiertos no responde; ver $STATE/server.log:" >&2
tail -n 20 "$STATE/server.log" >&2
exit 1
