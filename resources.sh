#!/bin/sh
# Unzips the AARs that Maven copied into target/aar, then builds the resource apk and the libraries'
# R classes with aapt, and the settings that point the pairing API's host at this machine.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=""
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
rm -rf target/assets target/gen && mkdir -p target/assets target/gen
cp -r $cap/assets/. src/main/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res $res -A target/assets \
  --custom-package com.norritro.duo --extra-packages "$packages" -J target/gen -F target/duo.apk
rm target/gen/com/norritro/duo/R.java
mkdir -p target/classes/com/android/tools
echo "android_resource_apk=$PWD/target/duo.apk" > target/classes/com/android/tools/test_config.properties
echo "127.0.0.1 api.pairing.example localhost" > target/hosts
[ -f target/pairing.p12 ] || keytool -genkeypair -keystore target/pairing.p12 -storetype PKCS12 -storepass changeit \
  -alias api -keyalg RSA -dname CN=api.pairing.example -ext san=dns:api.pairing.example -validity 3650
