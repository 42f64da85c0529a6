#!/usr/bin/env bash
# Makes the AndroidX AARs usable without the Android Gradle plugin: their classes go onto the
# class path, their res/ is linked with the app's by Debian's aapt into one resources.apk, and
# Robolectric is told where the manifest and that apk are. Called by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/android/res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    work=$T/android/aar/$name
    mkdir -p "$work"
    unzip -qo "$aar" -d "$work"
    [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -d "$dest"
    for jar in "$work"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
      # Old aapt knows neither <id name=""/> shorthand nor android:lStar (API 31).
      find "$work/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"[^>]*\/>/d' {} +
      res_args+=(-S "$work/res")
    fi
    if [ -s "$work/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
# API 29 aapt does not know dataExtractionRules (API 31); Robolectric reads the real manifest.
grep -v "android:dataExtractionRules" src/main/AndroidManifest.xml > "$T/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/android/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
  -F "$T/android/resources.apk"
# The project ships its own R.java; keep it.
rm -f "$T/generated-sources/aapt/com/dorsator/vabridge/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.apk
android_custom_package=com.dorsator.vabridge
PROPS
