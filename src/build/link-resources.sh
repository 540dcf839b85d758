#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/<scope>/, puts their classes on the class path, links the app's and the libraries'
# resources with Debian's aapt and writes R for the app and each library, plus the settings that
# Robolectric reads. Usage: link-resources.sh <basedir> <target>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    echo "ERROR: aapt and $framework are needed to build the Android resources:" >&2
    echo "       apt-get install -y aapt android-framework-res unzip" >&2
    exit 1
fi

unpacked=$target/aar-unpacked
rm -rf "$unpacked"
for scope in compile runtime test; do
    [ -d "$target/aar/$scope" ] || continue
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$unpacked/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        classes=$target/classes
        [ "$scope" = test ] && classes=$target/test-classes
        mkdir -p "$classes"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    done
done

# aapt v1 does not know the <id name="x"/> shorthand.
find "$unpacked" -path '*/res/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# Debian's framework-res.apk is API 29: a shim declares the two newer attributes the build uses.
shim=$target/aapt/shim
mkdir -p "$shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$shim/AndroidManifest.xml"
cat > "$shim/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="foregroundServiceType">
        <flag name="dataSync" value="0x01"/>
        <flag name="mediaPlayback" value="0x02"/>
        <flag name="phoneCall" value="0x04"/>
        <flag name="location" value="0x08"/>
        <flag name="connectedDevice" value="0x10"/>
        <flag name="mediaProjection" value="0x20"/>
        <flag name="camera" value="0x40"/>
        <flag name="microphone" value="0x80"/>
        <flag name="health" value="0x100"/>
        <flag name="remoteMessaging" value="0x200"/>
        <flag name="systemExempted" value="0x400"/>
        <flag name="shortService" value="0x800"/>
        <flag name="mediaProcessing" value="0x2000"/>
        <flag name="specialUse" value="0x40000000"/>
    </attr>
    <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
EOF
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/shim.apk"

args=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/{compile,runtime}/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/aapt" "$target/aapt/resources.ap_"
mkdir -p "$target/generated-sources/aapt" "$target/aapt"
# aapt's warnings about the shim's entry counts are harmless and dropped.
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I "$shim/shim.apk" -I "$framework" "${args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_" \
    > "$target/aapt/aapt.log" 2>&1 || { cat "$target/aapt/aapt.log" >&2; exit 1; }
grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' "$target/aapt/aapt.log" || true

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=com.example.newplayer
EOF
