#!/usr/bin/env bash
# Run by Maven (generate-sources) for what it has no plugin for: Capacitor's sources from npm,
# the AARs' classes, the resources apk from Debian's aapt, and Robolectric's test_config.
set -euo pipefail
t=$PWD/target
if [ ! -d "$t/capacitor" ]; then
    (cd "$t" && npm pack -q @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz \
        && mv package/capacitor capacitor && rm -r package capacitor-android-6.2.1.tgz)
fi
res=(-S src/main/res -S src/test/res -S "$t/capacitor/src/main/res")
paquets=""
for aar in "$t"/aar/*/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    classes=$t/classes
    [[ $aar == */test/* ]] && classes=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [[ $aar == */test/* || ! -d $d/res ]] && continue
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$t/capacitor/src/main/assets" \
    -I "$t/android-all-14-robolectric-10818077.jar" \
    --custom-package com.getcapacitor.android --extra-packages "${paquets#:}" \
    -J "$t/generated-sources/r" -F "$t/ressources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/ressources.apk
FIN
