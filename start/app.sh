#!/usr/bin/env bash
# Starts the app on this machine (Robolectric plays Android): bash start/app.sh
# Type commands at the prompt; `help` lists them. Needs the backend stand-in (start/backend.sh).
set -e
cd "$(dirname "$0")/.."
mvn -q -o test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java -Djdk.net.hosts.file="${STUB_HOSTS:-stubs/hosts}" -Djavax.net.ssl.trustStore=target/stub-tls.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Drobolectric.usePreinstrumentedJars=false $JAVA_ARGS \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" help.recourse.start.AppStart "$@"
