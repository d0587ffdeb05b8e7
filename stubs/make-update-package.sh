#!/bin/sh
# The stand-in's update package, made for this project: a minimal APK of the app's package (app.tv, no
# code, not debuggable) with version code 2, built by Debian's aapt and signed (schemes v1 to v3) by
# Debian's apksigner with this project's TEST key keys/update-signer.p12 (password standin; made by
# keys/make-keys.sh). The launcher and the tests give the running app the same certificate, as a device
# reports its installed app's signer. Needs: apt-get install aapt android-framework-res apksigner
set -e
cd "$(dirname "$0")"
w=$(mktemp -d)
cat > "$w/AndroidManifest.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="app.tv" android:versionCode="2" android:versionName="1.0.1">
    <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="35" />
    <application android:label="TV" android:hasCode="false" />
</manifest>
EOF
aapt package -f -M "$w/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$w/unsigned.apk"
mkdir -p update
apksigner sign --ks keys/update-signer.p12 --ks-pass pass:standin --out update/package.apk "$w/unsigned.apk"
rm -rf "$w" update/package.apk.idsig
