#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks each AAR that Maven copied to
# target/aar, puts its classes on the class path (target/classes) and links the app's res
# with the libraries' res through Debian's aapt, which writes the R classes and the
# compiled resources that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=() packages=() manifests=()
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # this aapt rejects the short <id name="x"/> tag
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir/res/values/values.xml"
    case "$aar" in *monitor-*) ;; *) [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/aar-classes -x 'META-INF/*' 2>/dev/null ;; esac
  fi
  case "$aar" in *monitor-*) continue ;; esac
  manifests+=("$dir/AndroidManifest.xml")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
cp -a $T/aar-classes/. $T/classes/
extra=$(IFS=:; echo "${packages[*]}")
python3 tools/merge-manifest.py src/main/AndroidManifest.xml $T/AndroidManifest.xml $T/aar-classes "${manifests[@]}"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_ $( [ -d src/main/assets ] && echo -A src/main/assets )
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=in.dorsanex.siemens
PROPS
