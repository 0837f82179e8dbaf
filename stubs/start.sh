#!/usr/bin/env bash
# Stand-in start (host example): builds the stand-ins and the plug-in, brings up the AI and vendor (update, licence)
# stand-ins on this machine and runs the plug-in in the console stand-in server, in the server folder run/ (RUN_DIR
# to change). The update stand-in offers the newest plug-in jar in run/updates/ (the built one to begin with).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs/pom.xml package
mvn -B -q package -DskipTests
RUN=${RUN_DIR:-run}
DATA="$RUN/plugins/Zaldaren"
mkdir -p "$DATA"
STUBS=stubs/target/zaldaren-stubs.jar
KEY=gsk_local_stand_in

rm -f "$RUN/ai.port" "$RUN/vendor.port"
java -cp "$STUBS" standin.AIServer --port 0 --key "$KEY" --port-file "$RUN/ai.port" >"$RUN/ai.log" 2>&1 &
AI=$!
mkdir -p "$RUN/updates"
ls "$RUN"/updates/*.jar >/dev/null 2>&1 || cp target/Zaldaren-1.0.0.jar "$RUN/updates/"
java -cp "$STUBS" standin.VendorServer "$RUN/updates" "$RUN/vendor.port" >"$RUN/vendor.log" 2>&1 &
VENDOR=$!
trap 'kill $AI $VENDOR 2>/dev/null' EXIT
until [ -s "$RUN/ai.port" ] && [ -s "$RUN/vendor.port" ]; do sleep 0.2; done
VENDOR_URL="http://127.0.0.1:$(cat "$RUN/vendor.port")"

# The server folder's config.yml: the shipped one, pointed at the AI and vendor stand-ins, and with
# discord.mode "discordsrv" so that the plug-in looks for the stand-in DiscordSRV.
[ -f "$DATA/config.yml" ] || cp src/main/resources/config.yml "$DATA/config.yml"
sed -i -E "s|^  (# )?base_url: .*|  base_url: \"http://127.0.0.1:$(cat "$RUN/ai.port")/v1\"|; s|^  api_key: \"(your-api-key-here)?\"$|  api_key: \"$KEY\"|; s|^  mode: \"disabled\"$|  mode: \"discordsrv\"|" "$DATA/config.yml"
sed -i -E "s|^  validation_url: .*|  validation_url: \"$VENDOR_URL/validate\"|; s|^  update_url: .*|  update_url: \"$VENDOR_URL/version\"|" "$DATA/config.yml"

export PYTHONPATH="$PWD/stubs/python"
java -jar "$STUBS" target/Zaldaren-1.0.0.jar "$RUN"
