#!/usr/bin/env bash
# Starts the two servers the app talks to, where they don't run yet: Debian's Prosody (XMPP, port
# 5222, service messenger.example) and the replacement for the JSON service (stubs/service, port
# 8080). Their files, logs and data go to $PRIRERA_RUN (default /tmp/prirera-stubs); the JSON
# service writes the verification codes to $PRIRERA_RUN/service.log.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
run=${PRIRERA_RUN:-/tmp/prirera-stubs}
mkdir -p "$run"
abierto() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
espera() { for _ in $(seq 1 100); do abierto "$1" && return 0; sleep 0.2; done; echo "port $1 did not open; see $2" >&2; exit 1; }

if ! abierto 5222; then
  rm -rf "$run/prosody-data" "$run/prosody.log"
  mkdir -p "$run/prosody-data"
  [ -f "$run/messenger.example.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
      -subj "/CN=messenger.example" -keyout "$run/messenger.example.key" -out "$run/messenger.example.crt" 2>/dev/null
  sed "s#@RUN@#$run#g; s#@STUBS@#$stubs#g" "$stubs/prosody/prosody.cfg.lua" > "$run/prosody.cfg.lua"
  nohup prosody --config "$run/prosody.cfg.lua" > "$run/prosody.out" 2>&1 &
  espera 5222 "$run/prosody.out"
fi

if ! abierto 8080; then
  mvn -B -q -f "$stubs/service/pom.xml" package dependency:copy-dependencies -DoutputDirectory=target/lib -DskipTests
  (cd "$stubs/service" && PROSODY_CFG="$run/prosody.cfg.lua" nohup java -Djava.awt.headless=true \
      -cp "target/classes:target/lib/*" servicio.Servicio > "$run/service.log" 2>&1 &)
  espera 8080 "$run/service.log"
fi
