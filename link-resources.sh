#!/bin/bash
# Maven's generate-sources step: links the app's, Capacitor's and each AAR's resources with
# Debian's aapt into target/app.apk and R sources (the app's own R.java is kept), puts each
# AAR's classes.jar into target/classes, and points Robolectric at the linked resources.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
    [ -d "$aar/res" ] || continue
    # aapt takes ids only as items.
    [ -f "$aar/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$aar"/res/values/values.xml
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
rm -rf "$t/r" && mkdir -p "$t/r" "$t/assets" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -F "$t/app.apk" -J "$t/r" --extra-packages "$packages"
rm "$t/r/de/lorrovik/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_merged_assets=$t/assets
android_custom_package=de.lorrovik.app
PROPERTIES
