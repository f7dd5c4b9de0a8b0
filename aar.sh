#!/bin/sh
# Unpacks the AAR dependencies, merges their resources with the app's through aapt, and puts their classes in target/classes.
set -e
cd "$(dirname "$0")"
rm -rf target/aar; mkdir -p target/aar target/classes/com/android/tools target/generated-sources/r
res="-S src/main/res"; pkgs=""
for a in target/deps/*.aar; do
  n=$(basename "$a" .aar); d=target/aar/$n
  mkdir -p $d && unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes 
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes ; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s/target/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.peltarel.daoye\n' "$PWD" "$PWD" > target/classes/com/android/tools/test_config.properties
