#!/usr/bin/env bash
# Builds the stand-in macOS frameworks (stubs/mac/native/*.c) and desktop peer into the folder given as $1.
set -euo pipefail
out="$1"
mkdir -p "$out"
for source in "$(dirname "$0")"/native/*.c; do
  name=$(basename "$source" .c)
  gcc -shared -fPIC -O2 -Wall -o "$out/lib$name.so" "$source"
done
# The stand-in desktop peer, patched into java.desktop at run time.
javac -XDignore.symbol.file --patch-module java.desktop="$(dirname "$0")/desktop" -d "$out/desktop" \
  "$(dirname "$0")"/desktop/sun/awt/X11/XDesktopPeer.java
