#!/usr/bin/env bash
# Maven step (generate-sources): puts the AARs' classes on the class paths, then runs aapt to make
# R for the app and for every AAR package, and the resource APK that Robolectric loads.
set -euo pipefail
target=target
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # The test copy lists every scope; what main already holds is skipped.
    [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir=$work/$name
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> form inside values.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
      resources+=(-S "$dir/res")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
  -I "$target/tools/android-all.jar" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# Robolectric reads the manifest and resources that the build made from this file.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.velletix.app
PROPERTIES
