#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after the AARs are copied to target/aar: unpacks each
# AAR, puts its classes in target/classes, and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and the library
# R classes. The app's own R.java is the one in src/main/java.
# Usage: aapt.sh <capacitor src/main> <target dir>
set -euo pipefail
cd "$(dirname "$0")/../.."
cap=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

risorse=(-S src/main/res -S "$cap/res")
pacchetti=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows ids only as <item type="id" .../>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    risorse+=(-S "$dir/res")
    pacchetti+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

# framework-res.apk is API 29; androidx.core also needs android:attr/lStar (API 31).
mkdir -p "$out/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$out/lstar/AndroidManifest.xml"
cat > "$out/lstar/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar.apk"

rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r"
cp -r src/main/assets/. "$cap/assets/." "$out/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -I "$out/lstar.apk" "${risorse[@]}" -A "$out/assets" -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$pacchetti"
rm "$out/generated-sources/r/it/tordaren/carconcierge/R.java"
