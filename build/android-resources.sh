#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/aars, puts their
# classes on the class path (target/classes) and runs aapt once for the R classes of the app, the
# SDK (com.garsatro.apdk) and the libraries, and for the resource apk that Robolectric reads (with the
# assets).
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target="$1"; framework="$2"
x="$target/aar-x"; gen="$target/generated-sources/r"
mkdir -p "$x" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(); pkgs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); d="$x/$name"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x "META-INF/*" || [ $? -eq 11 ]; fi
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$pkg" in
    # their R classes are given in src/main/java
    me.dm7.barcodescanner.zxing|com.garsatro.downloadlibrary|"") ;;
    *) pkgs+=("$pkg") ;;
  esac
done
# assets: the project's own, plus cacert.pem (the CA bundle APDL hands to the native TLS) taken
# from the machine's ca-certificates package
rm -rf "$target/assets"; mkdir -p "$target/assets"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$target/assets/"; fi
cp /etc/ssl/certs/ca-certificates.crt "$target/assets/cacert.pem"
assets=(-A "$target/assets")
extra=$(IFS=:; echo "${pkgs[*]}"):com.garsatro.apdk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"
# given in src/main/java: no second copy
rm -f "$gen/com/garsatro/now/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.garsatro.now
PROPS
