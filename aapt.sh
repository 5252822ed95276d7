#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (their classes onto the classpath, their res for aapt), then Debian's aapt makes the R classes and
# the resource APK (target/resources.ap_) that Robolectric loads. Argument: Capacitor's src/main.
set -euo pipefail
capacitor=$1
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() packages=com.getcapacitor.android
for aar in $t/aars/main/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/> in values files.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    fi
done
for aar in $t/aars/test/*.aar; do
    unzip -qo "$aar" classes.jar -d $t/aar/test && unzip -qo $t/aar/test/classes.jar -d $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$capacitor/res" "${res[@]}" -A src/main/assets -A "$capacitor/assets" \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --custom-package com.zendatra.sensorspy.plugin.sensorspycapacitorplugin --extra-packages "$packages"
