#!/usr/bin/env bash
# Android part of the Maven build (generate-sources, after copy-dependencies):
# unpacks the AARs in target/aar/{main,test}, puts their classes on the class path
# (target/classes, target/test-classes), compiles resources with aapt into
# target/resources.ap_ plus library R classes in target/generated-sources/r, and writes
# the config Robolectric reads. Needs Debian's aapt, android-framework-res and unzip.
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
R_DIR=$T/generated-sources/r
RES_ARGS=()
PACKAGES=()

# unpack AAR CLASSES_DIR: unzip the AAR, fix its res for aapt v1, extract its jars.
unpack() {
  local aar=$1 out=$2 dir=$T/aar/unpacked/$(basename "$1" .aar)
  rm -rf "$dir"
  mkdir -p "$dir" "$out"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 (Android 10) rejects <id name="x"/> and core's <attr name="android:lStar"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
  fi
  PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
}

for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
done
for aar in "$T"/aar/test/*.aar; do
  # the test folder holds every AAR; the main ones are unpacked already
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

rm -rf "$R_DIR"
mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" \
  -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd:)" \
  -J "$R_DIR" -F "$T/resources.ap_"
# The app's own R is the committed src/main/java/com/zalrivel/app/R.java (ids pinned by public.xml).
rm -f "$R_DIR/com/zalrivel/app/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalrivel.app
PROPS
