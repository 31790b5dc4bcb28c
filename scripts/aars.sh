#!/usr/bin/env bash
# Puts every AAR's classes on the class path (target/classes), links the app's resources with the
# AARs' into target/resources.apk with Debian's aapt, generates the libraries' R classes, and
# points Robolectric at the apk. Maven runs it after writing target/dependencies.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=() packages=()
for aar in $(tr ':' '\n' < "$out/dependencies.txt" | grep '\.aar$'); do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt predates android:lStar and the <id> element.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/generated-sources/r" -F "$out/resources.apk"
# The app's own R class is the committed one.
rm "$out/generated-sources/r/io/solbedor/development/R.java"
cat > "$out/classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$out/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=io.solbedor.development
CONFIG
