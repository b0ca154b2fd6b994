#!/usr/bin/env bash
# Unpacks each AAR in $1 into a folder of its own, then compiles src/main/res with the res/ of every unpacked AAR by Debian's aapt: writes the app's R
# (package elnevo.interred.de.apppublishing) and each library's R into $2, and the resource package
# that Robolectric reads ($3/resources.ap_, named in $3/robolectric-config/com/android/tools/test_config.properties).
set -euo pipefail
aars=$1 rsrc=$2 out=$3 framework=$4
for aar in "$aars"/*.aar; do
  [ -d "${aar%.aar}" ] || (mkdir -p "${aar%.aar}" && cd "${aar%.aar}" && jar xf "$aar")
done
res=(-S src/main/res) packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$rsrc" && mkdir -p "$rsrc" "$out/robolectric-config/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package elnevo.interred.de.apppublishing \
  --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$rsrc" -F "$out/resources.ap_"
# the first commit keeps its own Manifest class; the libraries have none
find "$rsrc" -name Manifest.java -delete
cat > "$out/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=elnevo.interred.de.apppublishing
PROPS
