#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, makes the resource package and the libraries' R classes with aapt, and writes what
# Robolectric and the purchase-service stand-in read at test time.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"
# AAR entries all carry one 1980 timestamp, so stale output is deleted rather than overwritten.
rm -rf aar-classes aar-res generated-sources/r robolectric-config pay-stub.p12 pay-trust.p12 pay-stub.cer
mkdir -p aar-classes aar-res generated-sources/r robolectric-config/com/android/tools
packages=()
resdirs=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" classes.jar 'res/*' R.txt AndroidManifest.xml -d "aar-res/$name" 2>/dev/null || true
    if [ -f "aar-res/$name/classes.jar" ]; then
        (cd aar-classes && unzip -q -o "../aar-res/$name/classes.jar" -x 'META-INF/*.MF')
    fi
    if [ -d "aar-res/$name/res" ]; then
        # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "aar-res/$name/res" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        resdirs+=(-S "aar-res/$name/res")
    fi
    if [ -s "aar-res/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resdirs[@]}" \
    -I "$framework" -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
# The app's own R.java is in src/main/java with the same ids (res/values/public.xml).
rm -f generated-sources/r/store/tastyplay/cakequote/R.java
cat > robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=store.tastyplay.cakequote
PROPS
# The purchase-service stand-in's certificate, made here and never committed; the JVM trusts it
# through javax.net.ssl.trustStore, and a hosts file sends pay-service.example to 127.0.0.1.
keytool -genkeypair -keystore pay-stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias pay -keyalg RSA -keysize 2048 -validity 30 -dname CN=pay-service.example \
    -ext SAN=dns:pay-service.example >/dev/null 2>&1
keytool -exportcert -keystore pay-stub.p12 -storepass changeit -alias pay -file pay-stub.cer >/dev/null 2>&1
keytool -importcert -noprompt -keystore pay-trust.p12 -storetype PKCS12 -storepass changeit \
    -alias pay -file pay-stub.cer >/dev/null 2>&1
echo "127.0.0.1 pay-service.example" > hosts
