#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven leaves off the class path and runs Debian's aapt on the
# app's and the libraries' resources: it writes the libraries' R classes and the resource package
# that Robolectric loads (target/velo.ap_).
set -euo pipefail
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/manifest" "$target/tmp"
resources=(-S src/main/res)
packages=()
for scope in main test; do
  for aar in "$target/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$target/aar/$name" ] && continue
    unzip -q -o "$aar" -d "$target/aar/$name"
    classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
    [ -f "$target/aar/$name/classes.jar" ] && unzip -q -o "$target/aar/$name/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -n "$(ls -A "$target/aar/$name/res" 2>/dev/null)" ]; then
      # aapt reads neither a bare <id name=…/> nor attributes newer than API 29.
      find "$target/aar/$name/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
      resources+=(-S "$target/aar/$name/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --non-constant-id -M "$target/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/velo.ap_"
rm -f "$target/generated-sources/r/app/velo/player/R.java"
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$(pwd)/$target/velo.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
