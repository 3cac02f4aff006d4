#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with Debian's aapt, as the
# Android build would: Maven's generate-sources phase runs it (pom.xml).
# Usage: resources.sh TARGET CAPACITOR_MAIN
set -euo pipefail
target=$1 capacitor=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
rm -rf "$work" "$target/generated-sources/r" "$target/assets"
mkdir -p "$work" "$target/classes" "$target/aar-test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

resources=() packages=(com.getcapacitor.android)
unpack() { # AAR, folder its classes go into
  local name; name=$(basename "$1" .aar)
  mkdir -p "$work/$name"
  unzip -q -o "$1" -d "$work/$name"
  for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d "$2" 2>/dev/null || true
  done
  if [ -d "$work/$name/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$work/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$work/$name/res")
  fi
  if [ -s "$work/$name/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do unpack "$aar" "$target/aar-test-classes"; done

# Assets: Capacitor's bridge script, the app's own, and the bundled tavern runtime (stubs/tavern).
cp -r "$capacitor/assets/." "$target/assets/"
cp -r "$base/src/main/assets/." "$target/assets/"
mkdir -p "$target/assets/tavern/project"
cp -r "$base/stubs/tavern/." "$target/assets/tavern/project/"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$capacitor/res" "${resources[@]}" \
  -A "$target/assets" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The committed R.java is the app's R; the ids it names are pinned by res/values/public.xml.
rm "$target/generated-sources/r/cn/quametix/linghui/R.java"
# Without android:lStar, its styleable index reads the library's own lStar.
find "$target/generated-sources/r" -name R.java -exec sed -i \
  's/\(public static \(final \)\?int\) ColorStateListItem_lStar *= *\([0-9]*\);/&\n        \1 ColorStateListItem_android_lStar=\3;/' {} +

cat > "$target/aar-test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.quametix.linghui
EOF
