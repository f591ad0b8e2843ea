#!/usr/bin/env bash
# Runs the Flutter host example under Robolectric, outside Surefire (a plain JVM + main()):
# src/test/java/com/briribex/android/signhere/run/FlutterHostExample.kt.
# Usage: bash build/run-flutter.sh [mvn args, e.g. -o] [field text [password [wrong password [image file]]]]
set -euo pipefail
mvn_args=() args=()
for a in "$@"; do case "$a" in -*) mvn_args+=("$a") ;; *) args+=("$a") ;; esac; done
if [ ${#args[@]} -ge 4 ]; then args[3]=$(realpath "${args[3]}"); fi
cd "$(dirname "$0")/.."
mvn -q -B "${mvn_args[@]}" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.installDefaultUncaughtExceptionHandler=true -Djava.library.path=target/native --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.briribex.android.signhere.run.FlutterHostExample "${args[@]}"
