#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar/{main,test} hold, puts their classes on
# Maven's class paths (target/classes, target/test-classes) and makes R for the app and each library with aapt.
# $1: the build directory; $2: the framework-res.apk to link against (Debian's android-framework-res).
set -euo pipefail
src=$(cd "$(dirname "$0")/src/main" && pwd)
cd "$1"
framework=$2
resdirs=(-S "$src/res")
packages=()
for scope in main test; do
  classes=classes; [ "$scope" = test ] && classes=test-classes
  mkdir -p "$classes"
  for aar in aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=exploded/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done
rm -rf generated-sources/r; mkdir -p generated-sources/r aapt
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -I "$framework" "${resdirs[@]}" \
  $([ -d "$src/assets" ] && echo -A "$src/assets") -J generated-sources/r -F aapt/resources.ap_ ${extra:+--extra-packages "$extra"}
