#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars
# and target/aars-test, puts their classes on the class paths, makes R with Debian's aapt against
# framework-res.apk ($1) and points Robolectric at the resource apk and manifest.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
unpack() { # $1: folder of AARs, $2: classes folder
    mkdir -p "$2"
    find "$1" -name '*.aar' | while read -r aar; do
        dir=${aar%.aar}
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
    done
    find "$2" \( -name R.class -o -name 'R$*.class' \) -delete
    rm -rf "$2/META-INF"
}
unpack "$T/aars" "$T/classes"
unpack "$T/aars-test" "$T/test-classes"

res=() pkgs=()
for aar in $(find "$T/aars" -name '*.aar' | sort); do
    dir=${aar%.aar}
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalivka.fingerpaint
PROPS
