#!/usr/bin/env bash
# Starts the client on this Linux machine with the stand-ins of stubs/ (see the README): builds
# what is missing, starts the stand-in vendor servers (stubs/acme) unless they run already, then
# the client through the macOS host stand-in (stubs/mac), under Xvfb with a tray when no display
# is set, naming itself as the launcher (exe4j.moduleName), as the installed launcher does.
# Arguments go to the client (-clientapiport, --autostart=true).
# STANDIN_STATE: the stand-in servers' folder (default target/standin); ACME_ARGS: more arguments
# for them, e.g. ACME_ARGS="--add-user alice ABCD-1234 alice@acme.example".
set -euo pipefail
root=$(cd "$(dirname "$(readlink -f "$0")")/.." && pwd)
cd "$root"
state=${STANDIN_STATE:-$root/target/standin}
# The stand-in pkgutil finds the vendor's CA there, whichever checkout it is linked from.
export STANDIN_STATE=$state

if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" env STANDIN_TRAY=1 "$0" "$@"
fi

if [ ! -f target/classpath ] || [ ! -d target/test-classes/mac ]; then
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
fi
bash stubs/mac/build.sh target/mac-frameworks 2>/dev/null
classpath="target/classes:target/test-classes:$(cat target/classpath)"
hosts=(-Djdk.net.hosts.file="$root/stubs/acme/hosts")

mkdir -p "$state"
if ! (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null; then
  # LOG_DIR: the client's classes that the stand-ins share log there (log4j2.xml), not into the cwd.
  # shellcheck disable=SC2086
  nohup java "${hosts[@]}" -DLOG_DIR="$state" -cp "$classpath" acme.standin.AcmeServer --dir "$state/acme" ${ACME_ARGS:-} \
    > "$state/acme.log" 2>&1 &
  for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null && break
    sleep 0.2
  done
fi

# The macOS programs and folders that the client calls at fixed paths for the update and the
# restart: the stand-ins of stubs/mac, only where nothing is there yet. The app bundle's launcher
# is this script.
place() {
  [ -e "$2" ] || { mkdir -p "$(dirname "$2")" && ln -sfn "$1" "$2"; }
}
place "$root/stubs/mac/pkgutil" /usr/sbin/pkgutil
place "$root/stubs/mac/osascript" /usr/bin/osascript
place "$root/stubs/start.sh" "/Applications/HIN Client.app/Contents/MacOS/HIN Client"
place "$root/stubs/mac/ch.hin.client.updater.plist" /Library/LaunchDaemons/ch.hin.client.updater.plist
mkdir -p "/Library/Application Support/ch.hin.client/update-service-queue"

if [ -n "${STANDIN_TRAY:-}" ] && command -v trayer > /dev/null; then
  trayer --edge top --align right --widthtype pixel --width 64 --heighttype pixel --height 24 &
  sleep 0.5
fi

exec java --patch-module java.desktop="$root/target/mac-frameworks/desktop" "${hosts[@]}" \
  -Djavax.net.ssl.trustStore="$state/acme/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dproxysettingscommand="$root/stubs/mac/proxysettings" -Dexe4j.moduleName="$root/stubs/start.sh" \
  -cp "$classpath" mac.standin.MacHost "$root/target/mac-frameworks" "$@"
