#!/usr/bin/env bash
# Packages the app's res with the libraries' res into target/resources.ap_ (Debian's aapt v1),
# writes the libraries' R classes, and puts the aars' classes on the classpath.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

# unpack the aars; their classes go to the main or the test classpath
unpack() { # dir of aars, classes dir
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        fi
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

# the libraries' res, made readable by aapt v1
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
        find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# the app's res, with its ids pinned to the values of the hand-written R.java
rm -rf "$t/app-res" "$t/generated-sources/r"
cp -r "$base/src/main/res" "$t/app-res"
python3 "$base/build/res_ids.py" pin "$base/src/main/java/ua/com/zalrinor/R.java" "$t/app-res"

mkdir -p "$t/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^androidx.appcompat$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$t/app-res" "${res_args[@]}" -A "$base/src/main/assets" -I "$framework" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "$extra"
rm -f "$t/generated-sources/r/ua/com/zalrinor/R.java"

# anim keeps type id 0x01 of R.java: aapt gives it to attr, so the two swap places
python3 "$base/build/res_ids.py" swap "$t/resources.ap_" "$t/generated-sources/r"
