#!/usr/bin/env bash
# Unpacks the support AARs that maven-dependency-plugin copied to target/aars, puts their classes on
# the class paths, compiles the app's and their resources with Debian's aapt into R and
# target/resources.ap_, and points Robolectric at them.
set -euo pipefail
export LC_ALL=C  # the same -S order, so the same resource ids, on every machine
t=target
for scope in compile test; do
  mkdir -p "$t/aars/$scope" "$t/aar/$scope"
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
  done
done

res=()
packages=()
for d in $(ls -d "$t"/aar/compile/* | sort); do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.valrorel.idm
PROPS
