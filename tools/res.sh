#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied into target/aars:
# unpacks them, puts each AAR's classes on the class path, links the app's resources with the libraries'
# through Debian's aapt (R.java for every package, target/resources.ap_ for Robolectric) and
# writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/libres" "$T/generated-sources/r"
mkdir -p "$T/libres" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
for a in $(find "$T/aars" -name '*.aar'); do
  [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
res=() pkgs=() libassets=()
for m in $(find "$T/aars" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m") rel=${m#$T/aars/}
  rel=${rel%/AndroidManifest.xml}
  dest=$T/classes
  case $rel in androidx/test/*) dest=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*' > /dev/null 2>&1
  done
  case $rel in androidx/test/*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)
  [[ " ${pkgs[*]} " == *" $pkg "* ]] || pkgs+=("$pkg")
  # The support library is there only for the classes material-dialogs calls; its resources
  # are the same as AndroidX's, so only its R classes are written.
  case $rel in com/android/support/* | android/arch/*) continue ;; esac
  # Library assets too (libphonenumber keeps its metadata there, read by the country picker).
  [ -d "$d/assets" ] && libassets+=(-A "$d/assets")
  [ -d "$d/res" ] || continue
  out=$T/libres/${rel//\//_}
  cp -r "$d/res" "$out"
  # Three rewrites for aapt v1: ids declared as <id>, formats on android: attrs in
  # declare-styleable, and @id/ references to ids declared later in a layout.
  find "$out" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"|\1|g' \
    -e 's|\(<attr\)[[:space:]]*format="[^"]*"\([[:space:]]*name="android:[^"]*"\)|\1\2|g' {} +
  find "$out" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  res+=(-S "$out")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" "${libassets[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fenlaro.aa12steptoolkit
PROPS
