#!/usr/bin/env bash
# Android packaging step of the Maven build (phase generate-sources / process-test-classes):
# unpacks the androidx AARs that Maven copied, puts their classes on the class path, and runs
# Debian's aapt over the app's res/ with every AAR's res/ to make R and the resource package
# (target/wowimito.ap_) that Robolectric loads.
#   build/android.sh main <basedir>   AARs of the app -> target/classes, R, .ap_
#   build/android.sh test <basedir>   AARs of the tests -> target/test-classes, test_config.properties
set -euo pipefail
mode=$1; base=$(cd "$2" && pwd); t=$base/target
if [ "$mode" = test ]; then
  mkdir -p "$t/test-classes/com/android/tools"
  for aar in "$t"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-test-x/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/test-classes" -x "META-INF/*" 2>/dev/null || true
  done
  echo "android_resource_apk=$t/wowimito.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
  exit 0
fi
res=(-S "$base/src/main/res"); pkgs=()
mkdir -p "$t/classes" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/aar-x/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x "META-INF/*" 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$t/classes" -x "META-INF/*" 2>/dev/null || true; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=...> in values nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i 's/android:lStar/android_lStar/g' {} +
    grep -rlq 'name="android_lStar"' "$d/res" 2>/dev/null && \
      sed -i 's#</resources>#<attr name="android_lStar" format="float"/></resources>#' "$d/res/values/values.xml" 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=$base/src/main/assets; [ -d "$assets" ] || assets=$t/empty-assets
mkdir -p "$assets" "$t/generated-assets"  # generated-assets: stand-in archives made by the build
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$assets" -A "$t/generated-assets" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/wowimito.ap_"
