#!/usr/bin/env bash
# Does for Maven what Android's build does for an app: puts the classes of the AARs (copied by
# maven-dependency-plugin to target/aars) on the class paths, links the app's, Capacitor's and the
# AARs' resources and assets with Debian's aapt into target/resources.ap_, writes the R classes
# of the libraries, tells Robolectric where the manifest and the resources are, and makes the key
# of the stand-in policy server. $1 is Capacitor's Android library (from node_modules).
set -euo pipefail
cd "$(dirname "$0")/../.."
cap=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets" "$t/lstar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets" \
    "$t/lstar/res/values"

res=(-S src/main/res -S "$cap/src/main/res")
# The committed R.java files are the R of their packages, so no R is generated for them.
packages=com.getcapacitor.android
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && classes=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$t/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then
        packages=$packages:$package
    fi
done

# android:lStar (API 31) is unknown to Debian's framework-res: a tiny "android" package adds it.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$t/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

cp -r "$cap/src/main/assets/." "$t/assets/"
cp -r src/main/assets/. "$t/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$t/assets" -I "$framework" -I "$t/lstar/lstar.apk" -m -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$packages" 2> >(grep -v "entry count inconsistent\|entry index" >&2)
rm "$t/generated-sources/r/net/selrivio/bananix/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=net.selrivio.bananix
PROPERTIES

# The stand-in policy server's key; the JVM trusts it through javax.net.ssl.trustStore.
[ -f "$t/policy-server.jks" ] || keytool -genkeypair -keystore "$t/policy-server.jks" -storepass standin \
    -keypass standin -alias studio.example -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=studio.example -ext SAN=dns:studio.example
