#!/usr/bin/env bash
# Build step run by Maven (see pom.xml): makes the unpacked AARs usable without the Android
# Gradle plugin. Mends their resources for Debian's aapt, makes R for the app and each library
# and the resource apk Robolectric loads, and puts the AARs' classes on the class path.
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
res=(-S src/main/res)
pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets"
for aar in "$out"/aar/*.aar; do
  lib=${aar%.aar}
  [[ -d $lib ]] || unzip -qo "$aar" -d "$lib"
  [[ -f $lib/classes.jar ]] && unzip -qqo "$lib/classes.jar" -x 'META-INF/*' -d "$out/classes"
  [[ -d $lib/res ]] || continue
  find "$lib/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$lib/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$lib/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.my.esheeq
CONF
