#!/usr/bin/env bash
# Builds the stand-in macOS frameworks (stubs/mac/native/*.c) into the folder given as $1.
set -euo pipefail
out="$1"
mkdir -p "$out"
for source in "$(dirname "$0")"/native/*.c; do
  name=$(basename "$source" .c)
  gcc -shared -fPIC -O2 -Wall -o "$out/lib$name.so" "$source"
done
