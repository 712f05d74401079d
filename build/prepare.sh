#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes.jar onto the class path, res/ to aapt) and builds R and the resource table
# with Debian's aapt. androidx.test AARs are for the tests only.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res_args=()
packages="net.galnoren.android.tweecha.core:net.ralvidor.android.tweechaimageviewer:jp.mivoza.widget.compound"
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest="$t/classes"
  case "$name" in androidx.test*) dest="$t/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ "$dest" = "$t/classes" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_"
