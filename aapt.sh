#!/bin/sh
# Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes in target/classes, merges their assets with the app's into
# target/assets, and makes R and the resource APK with aapt.
set -e
cd "$(dirname "$0")"
out=target
rm -rf $out/assets
mkdir -p $out/assets
cp -R src/main/assets/. $out/assets/
mkdir -p $out/aar-x $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=""
packages=""
for aar in $out/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $out/classes
    fi
    if [ -d "$dir/assets" ]; then
        cp -R "$dir/assets/." $out/assets/
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$package"
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "$packages" \
    -A $out/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=gt.ingros.fatalien
PROPS
