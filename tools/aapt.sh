#!/usr/bin/env bash
# Called by pom.xml (maven-antrun-plugin, phase generate-sources) from the module's base dir,
# after maven-dependency-plugin has copied every AAR to target/aar/main (compile scope) and
# target/aar/test (test only).
#
# 0. Unpacks each AAR to target/aar/x/<name>/ and its classes.jar (+ libs/*.jar) into
#    target/classes (main) or target/test-classes (test), where every later compiler and surefire
#    finds them (Maven itself never puts an AAR on a class path).
# 1. Copies the AARs' res/ dirs and fixes the two things Debian's aapt (v1, Android 10) can't read:
#    <id name="x"/> (aapt2 shorthand)  ->  <item type="id" name="x"/>
#    android:lStar (an API 31 attribute, absent from the API 29 framework-res.apk) -> dropped
# 2. Links app + library resources into target/aapt/resources.ap_ (what Robolectric loads, see
#    src/test/resources/com/android/tools/test_config.properties) and writes an R.java for every
#    library package (--extra-packages) into target/aapt/gen with the ids of that same table.
# 3. Checks that every id of the hand-written src/main/java/<package>/R.java has that value in the
#    table (pinned by res/values/public.xml), then drops aapt's own R for the app package.
set -euo pipefail

T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
command -v unzip >/dev/null || { echo "unzip: not found; run: apt-get install -y unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt: not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW: not found; run: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aapt" "$T/aar/x"
mkdir -p "$T/aapt/res" "$T/aapt/gen" "$T/aar/x" "$T/classes" "$T/test-classes"

for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x="$T/aar/x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  done
done

res_args=() pkgs=() i=0
[ -d src/main/res ] && res_args+=(-S src/main/res)        # first -S wins: the app overrides libraries
while IFS= read -r man; do
  dir=$(dirname "$man")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -n1)")
  if [ -d "$dir/res" ]; then
    i=$((i + 1))
    cp -r "$dir/res" "$T/aapt/res/$i"
    res_args+=(-S "$T/aapt/res/$i")
  fi
done < <(find "$T/aar/x" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)

find "$T/aapt/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
find "$T/aapt/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +

# Debian's framework-res (API 29) lacks attributes of later APIs (android:dataExtractionRules, API 31):
# aapt links a copy without them; Robolectric reads the manifest itself.
LINK_MANIFEST=$T/aapt/AndroidManifest.xml
ASSETS=; [ -d src/main/assets ] && ASSETS=src/main/assets
sed -E 's# android:dataExtractionRules="[^"]*"##' "$MANIFEST" > "$LINK_MANIFEST"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v -x -F "$app_pkg" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$LINK_MANIFEST" -I "$FW" "${res_args[@]}" ${ASSETS:+-A "$ASSETS"} \
  -F "$T/aapt/resources.ap_" -J "$T/aapt/gen" --output-text-symbols "$T/aapt" \
  ${extra:+--extra-packages "$extra"}

# --- the hand-written R must agree with the table ------------------------------------------
ids() {  # prints "type/name decimal" for every int field of an R.java
  sed -nE -e 's/.*static final class ([A-Za-z0-9_]+).*/T \1/p' \
          -e 's/.*static (final )?int ([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+|[0-9]+);.*/V \2 \3/p' "$1" |
  while read -r k a b; do
    if [ "$k" = T ]; then t=$a; else echo "$t/$a $((b))"; fi
  done
}
app_dir=${app_pkg//.//}
gen_r="$T/aapt/gen/$app_dir/R.java"
hand_r="src/main/java/$app_dir/R.java"
if [ -f "$hand_r" ]; then
  ids "$gen_r" > "$T/aapt/table-ids.txt"
  bad=0
  while read -r key val; do
    got=$(grep -m1 "^$key " "$T/aapt/table-ids.txt" | cut -d' ' -f2 || true)
    if [ -z "$got" ]; then
      echo "[aapt.sh] WARNING: $key ($val) of $hand_r has no resource in src/main/res" >&2
    elif [ "$got" != "$val" ]; then
      printf '[aapt.sh] ERROR: %s is %s in %s but 0x%08x in the resource table: pin it in res/values/public.xml\n' \
        "$key" "$val" "$hand_r" "$got" >&2
      bad=1
    fi
  done < <(ids "$hand_r")
  [ "$bad" = 0 ] || exit 1
  rm -f "$gen_r"            # the hand-written R.java is the app's R
fi
echo "[aapt.sh] linked $i AAR res dirs + src/main/res into $T/aapt/resources.ap_; R classes for ${#pkgs[@]} library packages"
