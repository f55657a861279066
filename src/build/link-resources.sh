#!/usr/bin/env bash
# Links the app's resources and assets (src/main/assets) with the unpacked AARs' res/ (Debian's aapt), writes R
# for the app and for every package that reads an R of its own, the resource apk that Robolectric loads, and puts
# each main AAR's classes.jar on the class path (unpacked into target/classes; the app's own classes, compiled after, win).
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aar
test_only=" androidx.test.monitor androidx.tracing.tracing androidx.test.espresso.espresso-idling-resource "
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=(com.helpshift android.support.v7)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$aars/$name/
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
  [[ $test_only == *" $name "* ]] && continue
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qn "$jar" -x 'META-INF/*' -d "$target/classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelvarel.app
PROPS
