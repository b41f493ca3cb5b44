#!/usr/bin/env bash
# Starts the stand-in PBX server or the client, from the Maven build.
#   ./run.sh server [port] [users.json]     the stand-in server (default port 5070, users from stubs/pbx-users.json)
#   ./run.sh client [start string]          the client (needs a display; under Xvfb: xvfb-run -a ./run.sh client)
#   ./voxapp default                        the same client: voxapp links here, the launcher a restart after an update runs
# JAVA_OPTS adds JVM options (e.g. -Duser.home=... for a second client). Settings: SMILE_CTI_SERVER=host:port points the client at the server; the host names it checks come from stubs/hosts.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
what="$1"; shift || true
case "$what" in
  server) exec java $JAVA_OPTS -cp "$CP" smile.cti.server.PbxServer "$@" ;;
  client|default)
    FX=$(tr ':' '\n' < target/classpath.txt | grep '/org/openjfx/' | paste -sd: -)
    exec java $JAVA_OPTS --module-path "$FX" --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing,javafx.media \
      -Djdk.net.hosts.file=stubs/hosts -cp "$CP" net.calrora.client.UserClient "${@:-default}" ;;
  *) echo "usage: $0 server|client [args]"; exit 2 ;;
esac
