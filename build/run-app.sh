#!/usr/bin/env bash
# Starts the app under Robolectric outside Surefire (a plain JVM + main()) and reads commands from
# standard input (see src/test/java/com/briribex/android/signhere/run/LaunchApp.java).
# Usage: bash build/run-app.sh [extra mvn args, e.g. -o]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B "$@" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE -Drobolectric.installDefaultUncaughtExceptionHandler=true -Djava.library.path=target/native --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.briribex.android.signhere.run.LaunchApp
