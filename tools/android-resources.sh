#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX AARs' classes on the class path
# and compiles the resources of the app, Capacitor and each AAR with Debian's aapt, writing the
# R classes and the resource packages that Robolectric loads (shared/android-build.md).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets" "$target/test-assets"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/assets"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not read aapt2's <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
cp -r src/main/assets/. "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"
link=(aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -I "$target/android-all-14.jar")
"${link[@]}" -m -A "$target/assets" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The committed R.java stays; public.xml gives its resources the ids it names.
rm "$target/generated-sources/r/dev/obromex/mobiletest/R.java"
# The tests' resource package: the same resources, with the test assets over the app's.
cp -r "$target/assets" "$target/test-assets"
if [ -d src/test/assets ]; then cp -r src/test/assets/. "$target/test-assets/"; fi
"${link[@]}" -A "$target/test-assets" -F "$target/test-resources.ap_"
