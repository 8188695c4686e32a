#!/usr/bin/env bash
# Build step run by Maven: puts the AARs' classes on the class paths, then makes the R classes and the
# resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aar/main/*.aar aar/test/*.aar; do
  d=aar/x/$(basename "$aar" .aar) out=classes
  [[ $aar == aar/test/* ]] && out=test-classes
  rm -rf "$d" && mkdir -p "$d" "$out" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ -d "$d/res" ] && [ $out = classes ] || continue
  # aapt 10 refuses <id name=".."/> and the API 31 attribute android:lStar
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' "$d"/res/values/values.xml 2>/dev/null || true
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=de.solnolix.xournalviewer\n' \
  "$PWD/resources.ap_" "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
