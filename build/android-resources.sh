#!/usr/bin/env bash
# Android's part of the build, run by Maven (antrun) at generate-sources:
# - unpacks the AARs that dependency:copy-dependencies copied, with their classes on the class paths;
# - makes R and the resource package from the manifest and all res/ folders with Debian's aapt;
# - fills [PACKAGE_NAME] and [PRODUCT_NAME] in src/main/java-templates, as Unity's Android build does;
# - tells Robolectric where the manifest and the resources are.
# Arguments: project folder, app package, product name.
set -euo pipefail
cd "$1"
package=$2
product=$3
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/templates

unpack() { # aar, folder its classes go to
    local dir=$t/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
        done
        # Debian's aapt rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
}
for aar in $t/aar-files/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar-test-files/*.aar; do
    [ -f "$t/aar-files/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done

res=()
extra=()
for dir in $t/aar/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        extra+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_

(cd src/main/java-templates && find . -name '*.java') | while read -r file; do
    mkdir -p "$(dirname "$t/generated-sources/templates/$file")"
    sed -e "s/\[PACKAGE_NAME\]/$package/g" -e "s/\[PRODUCT_NAME\]/$product/g" \
        "src/main/java-templates/$file" > "$t/generated-sources/templates/$file"
done

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$package
PROPS
