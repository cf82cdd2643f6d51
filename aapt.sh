#!/bin/bash
# Called by pom.xml: unpacks the AARs that Maven copied to target/aar, puts their classes on the
# class path, and makes R and the resources apk with Debian's aapt 1 (see ../shared/ANDROID-BUILD.md).
set -e
cd "$(dirname "$0")"; app=$PWD; cd target
rm -rf lib r && mkdir -p lib classes r test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
  d=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$d/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d/classes"; done
  cp -r "$d/classes/." classes/
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  grep -rqs "${pkg//.//}/R\\$" "$d/classes" && pkgs+=("$pkg")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -rf lib/*/res/*-v3[0-9]*
# aapt 1 rejects five aapt2-era forms in library resources: rewrite them
sed -i -E -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[a-z|]*" name="(android:[^"]*)"/<attr name="\1"/g' \
  -e 's/<dimen (name="[^"]*")>([0-9.]*%)<\/dimen>/<item type="dimen" \1>\2<\/item>/g' lib/*/res/values*/*.xml
sed -i 's/"@id\//"@+id\//g' lib/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/src/main/AndroidManifest.xml" \
  -S "$app/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.apk
printf '%s\n' "android_merged_manifest=$app/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/resources.apk" \
  "android_merged_assets=$app/src/main/assets" "android_custom_package=com.valmeto.com" \
  > test-classes/com/android/tools/test_config.properties
