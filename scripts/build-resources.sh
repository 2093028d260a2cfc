#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2 into <target>/resources.apk, giving every
# resource the id that the committed R.java holds, and tells Robolectric where that APK is.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
pkg=nl.brivilio.autoapp
mkdir -p "$target/aapt"
rm -rf "$target/aapt/compiled" && mkdir -p "$target/aapt/compiled"
# One "pkg:type/name = 0x..." line per non-styleable int of R.java.
awk -v pkg="$pkg" '
  /public static final class / { type = $5 }
  /public static final int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
    name = $5; id = $7; sub(/;/, "", id)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, id
  }' "$base/src/main/java/nl/brivilio/autoapp/R.java" > "$target/aapt/stable-ids.txt"
find "$base/src/main/res" -type f -print0 | xargs -0 aapt2 compile -o "$target/aapt/compiled"
aapt2 link -o "$target/resources.apk" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" \
  -A "$base/src/main/assets" \
  --stable-ids "$target/aapt/stable-ids.txt" \
  --auto-add-overlay \
  "$target"/aapt/compiled/*.flat
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
