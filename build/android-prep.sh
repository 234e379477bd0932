#!/usr/bin/env bash
# The build's Android step. Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has copied
# every AAR to target/aar-files/main (compile/runtime scope) and target/aar-files/test (test only).
# 1. puts each AAR's classes.jar (and libs/*.jar) on the class path by extracting it into
#    target/classes (main) or target/test-classes (test);
# 2. runs Debian's aapt once: R.java for the app package and for every AAR package
#    (--extra-packages), and a resources .ap_ for Robolectric;
# 3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
set -euo pipefail
BASE="$1"; TARGET="$2"; APP_PACKAGE="$3"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
MAIN_AARS="$TARGET/aars/main"; TEST_AARS="$TARGET/aars/test"
# dependency:copy-dependencies put the .aar files in target/aar-files/{main,test}; unpack each one.
for kind in main test; do
  rm -rf "$TARGET/aars/$kind"; mkdir -p "$TARGET/aars/$kind"
  for f in "$TARGET/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$TARGET/aars/$kind/$n"; unzip -qo "$f" -d "$TARGET/aars/$kind/$n"
  done
done
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"

extract_classes() { # $1 = unpacked-aars dir, $2 = output class dir
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      # unzip exits 11 when a jar has no META-INF entry to exclude
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
    done
  done
}
extract_classes "$MAIN_AARS" "$TARGET/classes"
extract_classes "$TEST_AARS" "$TARGET/test-classes"

# -S order: app first (wins), then libraries; --auto-add-overlay lets libraries add new names.
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=(com.dorvavo.magclonerreader)
for d in "$MAIN_AARS"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then EXTRA+=("$pkg"); fi
done
EXTRA_PKGS=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$TARGET/generated-sources/r" \
  --custom-package "$APP_PACKAGE" --extra-packages "$EXTRA_PKGS" \
  -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
