#!/usr/bin/env bash
# Copies src/main/java into target/included-sources, leaving out each file that
# build/excluded.txt names (one path a line, relative to src/main/java; # starts a comment).
# The list only shrinks: a file leaves it once it compiles.
#   sources.sh <basedir> <builddir>
set -euo pipefail
base=$(cd "$1" && pwd); mkdir -p "$2"; out=$(cd "$2" && pwd)/included-sources
rm -rf "$out"; mkdir -p "$out"
list=$base/build/excluded.txt
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) |
  grep -vxFf <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | grep .) |
  (cd "$base/src/main/java" && while read -r f; do mkdir -p "$out/$(dirname "$f")"; cp "$f" "$out/$f"; done)
echo "sources: $(find "$out" -type f | wc -l) files in the build, $(sed -e 's/#.*//' "$list" | grep -c '[^[:space:]]') listed in build/excluded.txt"
