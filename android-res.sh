#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to target/aar
# and target/aar-test, puts their classes on the class path (target/classes, target/test-classes),
# makes R.java for the app and each library with Debian's aapt, and writes Robolectric's test config.
# $1: the android-all jar that Maven already has.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() { # $1: folder of the copied AARs, $2: where their classes go
    for aar in "$1"/*/*.aar; do
        d="${aar%.aar}"
        rm -rf "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack $t/aar $t/classes
unpack $t/aar-test $t/test-classes

res=(-S src/main/res)
pkgs=()
for d in $t/aar/*/*/; do
    if [ -d "$d/res" ]; then
        # aapt 1 does not know the <id name=".."/> shorthand
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.calleria.application
END
printf 'org.robolectric\\:android-all\\:15-robolectric-14663667-2=%s\n' "$1" > $t/test-classes/robolectric-deps.properties
