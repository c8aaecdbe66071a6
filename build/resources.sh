#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class paths), then has Debian's aapt
# make R for the app and the libraries and the resource package Robolectric reads.
set -euo pipefail
target=$1 frameworkres=$2 root=$3
res=(-S "$root/src/main/res") packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jarfile" ] && (cd "$classes" && jar xf "$jarfile")
      done
      rm -rf "$classes/META-INF"
    fi
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I "$frameworkres" -J "$target/generated-sources/r" -F "$target/frozen.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/frozen.ap_" \
  "$root/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
