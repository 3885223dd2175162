#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: unpacks each AAR's
# classes (the test-scope androidx.test ones into target/test-classes, the rest into target/classes),
# then Debian's aapt compiles src/main/res with the AARs' res into R (for com.renratia and each
# library package) and target/resources.ap_, which Robolectric reads. src/test/assets holds the
# test videos that stand in for the game's own assets.
# Usage: build/android.sh <framework-res.apk>
set -euo pipefail
framework_res=$1
res_args=()
packages=()
for aar in $(cd target/aars && find . -name '*.aar' | sort); do
    dir=target/aar-unpacked/${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "target/aars/$aar" -d "$dir"
    case $aar in
        ./androidx/test/*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ "$classes" = target/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" -A src/test/assets \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/resources.ap_
