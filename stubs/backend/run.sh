#!/usr/bin/env bash
# Runs the replacement backend alone, in the foreground, until stopped: HTTPS on 127.0.0.1:443 and
# the chat on 127.0.0.1:1883 (TCP and KCP). Needs root for port 443.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/backend.cp -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/backend.cp)" supportbackend.SupportBackend
