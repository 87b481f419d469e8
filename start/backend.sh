#!/usr/bin/env bash
# Starts the backend stand-in (stubs/host/.../BackendStub.kt) on port 443: bash start/backend.sh [update.apk]
set -e
cd "$(dirname "$0")/.."
mvn -q -o test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Djdk.net.hosts.file="${STUB_HOSTS:-stubs/hosts}" $JAVA_ARGS \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" help.recourse.stub.BackendStub "$@"
