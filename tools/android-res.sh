# Run by Maven (exec, generate-sources) from the project root. $1 = target dir, $2 = app package
set -euo pipefail
T=$(realpath "$1"); PKG=$2; B=$(pwd)
FW=/usr/share/android-framework-res/framework-res.apk
JAR=${JAR:-jar}
die() { echo "[android-res] ERROR: $*" >&2; exit 1; }
command -v aapt >/dev/null 2>&1 || die "aapt is not installed. Run the README step 'Install system packages' (apt-get update && apt-get install -y aapt android-framework-res)."
[ -f "$FW" ] || die "$FW is missing. Run the README step 'Install system packages' (apt-get update && apt-get install -y aapt android-framework-res)."
unpack() {  # once per AAR: the file name carries the version
  local aar=$1 dir=${1%.aar}
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && "$JAR" xf "$aar")
    # aapt2-era values that aapt v1 rejects: <id name="x"/> ; format= on <attr name="android:x"> in declare-styleable
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' \
      -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' {} + 2>/dev/null || true
    # a layout that names an id one attribute before it is declared
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    touch "$dir/.done"
  fi
}
extract() {  # jar -> class dir, once (stamp kept in the class dir)
  local jar=$1 dest=$2 stamp="$2/META-INF/aar-stamps/$(echo "$1" | md5sum | cut -c1-16)"
  if [ ! -f "$stamp" ]; then mkdir -p "$dest" "$(dirname "$stamp")" && (cd "$dest" && "$JAR" xf "$jar") && touch "$stamp"; fi
}
RES=(-S "$B/src/main/res"); PKGS=()
shopt -s nullglob
# another set of AARs (version bump, library removed) would leave stale classes: start afresh
LIST=$(cd "$T/aar" && ls main/*.aar test/*.aar 2>/dev/null | md5sum | cut -c1-32)
if [ "$(cat "$T/classes/META-INF/aar-stamps/list" 2>/dev/null)" != "$LIST" ]; then
  rm -rf "$T/classes" "$T/test-classes" "$T/resources.ap_"
  mkdir -p "$T/classes/META-INF/aar-stamps" && echo "$LIST" > "$T/classes/META-INF/aar-stamps/list"
fi
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar"; d=${aar%.aar}
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$T/classes"; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
done
for aar in "$T"/aar/test/*.aar; do
  unpack "$aar"; d=${aar%.aar}
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$T/test-classes"; done
done
AP="$T/resources.ap_"; GEN="$T/generated-sources/r"
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
if [ ! -f "$AP" ] || [ -n "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" "${ASSETS[@]:1}" "$0" -newer "$AP" -print -quit)" ]; then
  rm -rf "$GEN" && mkdir -p "$GEN"
  EXTRA=$(IFS=:; echo "${PKGS[*]}")
  echo "[android-res] aapt: app + ${#PKGS[@]} AAR packages"
  aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
    --extra-packages "$EXTRA" -I "$FW" -J "$GEN" -F "$AP"
else
  echo "[android-res] resources up to date"
fi
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$AP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
