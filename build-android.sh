#!/bin/bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin copied the
# AARs to target/aars/{compile,test}/. Unpacks AAR classes onto the class paths and runs
# aapt to produce R.java (app + every library package) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/tmp"

unpack_classes() { # $1 = unpacked aar dir, $2 = destination class dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
  done
}

RES_ARGS=(-S src/main/res)   # app first: first -S wins on conflicts
PKGS=()
for aar in "$T"/aars/compile/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qq -o "$aar" -d "$dir"
  unpack_classes "$dir" "$T/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
# test-scope AARs (androidx.test:monitor etc., needed by Robolectric): classes only
for aar in "$T"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  dir="$T/aar/test-$(basename "$aar" .aar)"
  unzip -qq -o "$aar" -d "$dir"
  unpack_classes "$dir" "$T/test-classes"
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" com.zenveren.component.actionbutton | sort -u | paste -sd: -)
ASSET_ARGS=()
if [ -d src/main/assets ]; then ASSET_ARGS=(-A src/main/assets); fi

"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# Robolectric's "build system API" (read by org.robolectric.internal.DefaultManifestFactory).
ABS=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/$T/resources.ap_
android_custom_package=com.zenveren.gomoku
PROPS
