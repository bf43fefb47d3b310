#!/usr/bin/env bash
# Starts the app: the server stand-in on a free port of this machine, then MainActivity launched by
# Robolectric (src/test/kotlin/com/evnelio/ai/Launcher.kt) pointed at it; stops the server after.
set -euo pipefail
cd "$(dirname "$0")"
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
data=$(mktemp -d)
java stubs/server/VoiceServer.java "$port" "$data" > "$data/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -rf "$data"' EXIT
until grep -q listening "$data/server.log"; do sleep 0.2; done
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false -Dvoice.api.url="http://127.0.0.1:$port/"
