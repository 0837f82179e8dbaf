#!/usr/bin/env bash
# Stand-in start (host example): builds the stand-ins and the plug-in, brings up the AI stand-in on this
# machine and runs the plug-in in the console stand-in server, in the server folder run/ (RUN_DIR to change).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs/pom.xml package
mvn -B -q package -DskipTests
RUN=${RUN_DIR:-run}
DATA="$RUN/plugins/Zaldaren"
mkdir -p "$DATA"
STUBS=stubs/target/zaldaren-stubs.jar
KEY=gsk_local_stand_in

rm -f "$RUN/ai.port"
java -cp "$STUBS" standin.AIServer --port 0 --key "$KEY" --port-file "$RUN/ai.port" >"$RUN/ai.log" 2>&1 &
AI=$!
trap 'kill $AI 2>/dev/null' EXIT
until [ -s "$RUN/ai.port" ]; do sleep 0.2; done

# The server folder's config.yml: the shipped one, pointed at the AI stand-in, and with discord.mode "discordsrv"
# so that the plug-in looks for the stand-in DiscordSRV.
[ -f "$DATA/config.yml" ] || cp src/main/resources/config.yml "$DATA/config.yml"
sed -i -E "s|^  (# )?base_url: .*|  base_url: \"http://127.0.0.1:$(cat "$RUN/ai.port")/v1\"|; s|^  api_key: \"(your-api-key-here)?\"$|  api_key: \"$KEY\"|; s|^  mode: \"disabled\"$|  mode: \"discordsrv\"|" "$DATA/config.yml"

export PYTHONPATH="$PWD/stubs/python"
java -jar "$STUBS" target/Zaldaren-1.0.0.jar "$RUN"
