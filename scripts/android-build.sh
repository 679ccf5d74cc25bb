#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): Maven puts no AAR on a class path, so
# this unzips the support library AARs that copy-dependencies left in target/aars, puts their
# classes.jar into the class output folders, compiles the app's resources with Debian's aapt
# into the R sources and a resource apk, and tells Robolectric where the manifest and apk are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for a in $(find "$t/aars" -name '*.aar'); do
    rel=${a#"$t/aars/"}
    d=$t/aar/$(dirname "$(dirname "$rel")" | tr / .)
    unzip -qo "$a" -d "$d"
    out=$t/classes
    case $a in */androidx/*) out=$t/test-classes ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$t/aar/com.android.support.appcompat-v7/res" -S "$t/aar/com.android.support.support-compat/res" \
    -S "$t/aar/com.android.support.coordinatorlayout/res" \
    --custom-package com.drarivio.ebookconverter \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# the project keeps its own Manifest.java with the permission's name
rm -f "$t/generated-sources/r/com/drarivio/ebookconverter/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.drarivio.ebookconverter
PROPS
