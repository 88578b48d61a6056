#!/usr/bin/env bash
# The start command: builds the app, starts QuranPlus under Robolectric, and plays the web page's
# part at its Cordova bridge (src/test/java/com/daltaro/quranplus/StartApp.java).
# Usage: ./start.sh STORAGE-DIR [CALLS-FILE]   (without a file, calls come from standard input)
set -e
storage=$(realpath -m "${1:?usage: ./start.sh STORAGE-DIR [CALLS-FILE]}")
calls=${2:+$(realpath "$2")}
cd "$(dirname "$0")"
[ -d node_modules/cordova-android ] || npm ci --no-audit --no-fund </dev/null >&2
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dstorage="$storage" -Dcalls="$calls" \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" com.daltaro.quranplus.StartApp
