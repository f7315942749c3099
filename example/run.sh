#!/usr/bin/env bash
# Starts the example: builds the app, then runs ZvonSipExample under Robolectric. Each line of
# standard input, `name [JSON arguments]`, calls that module function.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath):target/aar/classes.jar" \
  org.junit.runner.JUnitCore expo.modules.zvonsip.ZvonSipExample
