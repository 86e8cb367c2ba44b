#!/usr/bin/env bash
# Puts the support library's AARs to use, as Maven can't: unpacks each AAR's classes.jar into
# target/classes (test AARs into target/test-aars/classes/<name>.jar), then runs aapt over the app's
# resources and assets and the AARs' resources, making R and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/test-aars/classes"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$T/aars/${aar##*/}"; dir="${dir%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "../${aar##*/}")
  [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "../../$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && (cd "$T/classes" && jar xf "../../$lib"); done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf "$T/classes/META-INF"
for aar in "$T"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  name="${aar##*/}"; name="${name%.aar}"
  tmp=$(mktemp -d); (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar)
  [ -f "$tmp/classes.jar" ] && mv "$tmp/classes.jar" "$T/test-aars/classes/$name.jar"
  rm -rf "$tmp"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
