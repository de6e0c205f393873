#!/usr/bin/env bash
# Builds everything and runs every test: AAR classes onto the class path, Android resources, mvn test.
set -euo pipefail
cd "$(dirname "$0")/.."
t0=$SECONDS
bash tools/aar2jar.sh
t1=$SECONDS; bash tools/android-res.sh
t2=$SECONDS; mvn -B test "$@"
t3=$SECONDS
echo "timings: aar2jar $((t1-t0))s, android-res $((t2-t1))s, mvn test $((t3-t2))s"
