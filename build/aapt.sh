#!/usr/bin/env bash
# Unpacks the AARs that Maven copied for "main" or "test": their classes join the class path.
# For main, Debian's aapt links the app's resources with the AARs' into R classes and the
# resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1
t=target
if [ "$kind" = test ]; then out=$t/test-classes; else out=$t/classes; fi
mkdir -p "$out"
res=() pkgs=()
for aar in "$t/aars/$kind"/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  [ "$kind" = main ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt does not take the <id name="x"/> shorthand.
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
done
[ "$kind" = main ] || exit 0
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/canread.ap_"
