#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs in target/aar on the class path,
# makes the R classes and the resource apk with aapt, and tells Robolectric where they are.
# Usage: android-resources.sh <Capacitor's src/main folder>
set -euo pipefail
capacitor=$1
out=$PWD/target
rm -rf "$out/aar-unpacked" "$out/assets"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/aapt" "$out/assets"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor android:lStar, which API 29's framework lacks.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    resources+=(-S "$dir/res")
  fi
done
cp -r "$capacitor/assets/." "$out/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$out/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/aapt" \
  -F "$out/resources.ap_" --extra-packages "$packages"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=se.galsabex.app.ztable
EOF
