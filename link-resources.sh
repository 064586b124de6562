#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts each AAR's classes into target/classes and links
# the app's resources and assets with Capacitor's and the AARs' into target/resources.ap_ with
# Debian's aapt, writing the libraries' R classes. The app keeps its own src/main/java R.java.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/assets $t/generated-sources/r $t/lstar
mkdir -p $t/aar-x $t/assets $t/classes $t/generated-sources/r $t/lstar/res/values
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects aapt2's <id name="..."/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); fi
done
# androidx.core uses android:lStar (API 31), which Debian's framework-res (API 29) lacks: a small
# package "android" holds it at its real id.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
cp -r $cap/assets/. $t/assets/
if [ -d src/main/assets ]; then cp -r src/main/assets/. $t/assets/; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $framework -I $t/lstar.apk \
  -A $t/assets --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.ap_ 2> >(grep -v '^ResourceType W' >&2)
rm $t/generated-sources/r/ru/mivivex/voicekeyboard/R.java
