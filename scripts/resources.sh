#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, links all resources
# with Debian's aapt (v1) into R classes and a resource APK, and tells Robolectric where they are.
# Usage: resources.sh <target dir>
set -e
T=$(cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # <aar> <classes dir>
    local dir="$T/aar/$(basename "$1" .aar)"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$1")
        touch "$dir/.done"
    fi
    mkdir -p "$2"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
    true
}

RES=(-S "$ROOT/src/main/res")
PKGS=()
for aar in "$T"/aars/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/test-aars/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$T/test-classes"
done

GEN=${GEN:-$T/generated-sources/r}
APK=${APK:-$T/resources.apk}
rm -rf "$GEN.tmp" && mkdir -p "$GEN.tmp"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J "$GEN.tmp" -F "$APK.tmp"
rm -rf "$GEN" && mv "$GEN.tmp" "$GEN" && mv "$APK.tmp" "$APK"

[ -n "$NOCONF" ] && exit 0
CONF="$T/generated-test-resources/com/android/tools"
mkdir -p "$CONF"
cat > "$CONF/test_config.properties" <<EOF
android_resource_apk=$APK
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=music.audio.musicplayer.pro
EOF
