#!/bin/bash
# Maven puts no AAR on a class path: this unzips each AAR copied to target/aars, puts its classes
# (Kotlin module files kept) into target/classes, runs aapt over the app's and the AARs' resources,
# compiles the R classes there too, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=$PWD/target APP=$(cd ../app/src/main && pwd)
rm -rf "$T/aar" "$T/r" && mkdir -p "$T/aar" "$T/r" "$T/classes/com/android/tools" "$T/lstar/res/values"
res=() pkgs=()
for f in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x META-INF/MANIFEST.MF; done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# androidx.core uses android:lStar (API 31), which Debian's framework-res (API 29) lacks.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
FW=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay -M "$APP/AndroidManifest.xml" -S "$APP/res" "${res[@]}" -I $FW -I "$T/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r" -F "$T/resources.apk"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$APP/AndroidManifest.xml" "$T/resources.apk" \
  > "$T/classes/com/android/tools/test_config.properties"
