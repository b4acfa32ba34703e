#!/bin/bash
# Android build steps Maven has no plugin for, run by exec-maven-plugin (pom.xml):
#   build-android.sh <basedir> <builddir> <java.home>
# Needs Debian's aapt android-framework-res ieee-data sqlite3, and gcc.
set -euo pipefail
BASE=$1 OUT=$2 JDK=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml

# unzip the AARs; the classes of compile-scope ones go to target/classes, androidx.test's to aar-test-classes
mkdir -p "$OUT/classes" "$OUT/aar-test-classes"
for aar in "$OUT"/aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && "$JDK/bin/jar" xf "$aar")
  case "$aar" in */main/*) classes=$OUT/classes ;; *) classes=$OUT/aar-test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$classes" && "$JDK/bin/jar" xf "$jar"); fi
  done
done
rm -rf "$OUT/classes/META-INF" "$OUT/aar-test-classes/META-INF"

# the OUI vendor database from ieee-data, where SQLiteAssetHelper looks
mkdir -p "$OUT/assets/databases" && rm -f "$OUT/assets/databases/ouis.db"
sqlite3 "$OUT/assets/databases/ouis.db" "CREATE TABLE raw(r,code,name,addr);" \
  ".import --csv --skip 1 /usr/share/ieee-data/oui.csv raw" \
  "CREATE TABLE ouis(code TEXT, company_name BLOB); INSERT INTO ouis SELECT upper(code), CAST(trim(name) AS BLOB) FROM raw; DROP TABLE raw; VACUUM;"

# the app's res first, each AAR's as an overlay; an R class for the app and each AAR package
res_args=(-S "$BASE/src/main/res") pkgs=()
for dir in "$OUT"/aar/main/*/; do
  if [ -n "$(ls -A "${dir}res" 2>/dev/null)" ]; then
    res_args+=(-S "${dir}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
  fi
done
gen=$OUT/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$OUT/android"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -A "$OUT/assets" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F "$OUT/android/resources.ap_"

# read by Robolectric from the test class path
cfg=$OUT/generated-test-resources/robolectric/com/android/tools
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$MANIFEST" "$OUT/android/resources.ap_" > "$cfg/test_config.properties"

# the JNI library
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -Wall -Werror -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$OUT/native/libnative.so" "$BASE"/src/main/c/*.c
