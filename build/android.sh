#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths, links the app's and the AARs' resources with aapt
# and writes the R classes and the resource apk that Robolectric reads. Run by Maven (generate-sources).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
gen=$target/generated-sources/aapt
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# AAR classes: main ones into target/classes, test-only ones into target/test-classes.
unpack() {
    local aar=$1 into=$2 name
    name=$(basename "$aar" .aar)
    [ -f "$work/$name/.done" ] && return 0
    unzip -q -o "$aar" -d "$work/$name"
    for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
        # exit code 11: an empty jar
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$into" || [ $? -eq 11 ]; }
    done
    touch "$work/$name/.done"
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# aapt v1 can't read some newer forms in the AARs' values.
res_args=()
packages=()
for dir in "$work"/*/; do
    [ -d "$dir/res" ] || continue
    if [ ! -f "$dir/.fixed" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d'
        touch "$dir/.fixed"
    fi
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f --auto-add-overlay -m \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"

# The app's R is the hand-written src/main/java/com/example/jarvice/R.java: aapt's must agree with it.
app_r=$gen/com/example/jarvice/R.java
while read -r name id; do
    grep -q "int $name=$id;" "$app_r" || { echo "R.java: $name=$id differs from aapt's R" >&2; exit 1; }
done < <(sed -n 's/.*public static int \([A-Za-z_0-9]*\) = \(0x[0-9a-f]*\);.*/\1 \2/p' "$base/src/main/java/com/example/jarvice/R.java")
mv "$app_r" "$target/aapt-app-R.java.txt"

# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt v1 can't link.
grep -rl 'int ColorStateListItem_lStar = ' "$gen" | xargs -r sed -i \
    's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/'

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.jarvice
EOF
