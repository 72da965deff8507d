#!/usr/bin/env bash
# Starts the server stand-in alone (see README): run.sh [port] [xmpp host] [xmpp port] [xmpp domain]
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.torletro.stubs.server.Server "$@"
