#!/bin/bash
# One resource table for app + all AAR res with Debian's aapt (v1) against an API 29 framework-res.apk:
# R.java for the app and for every AAR package (same ids) -> target/generated-sources/r,
# resource APK for Robolectric -> target/resources.ap_, manifest -> target/merged/AndroidManifest.xml
# usage: android-res.sh <dir holding AndroidManifest.xml and res> <build dir> <framework-res.apk> [<java> <manifest-merger class path>]
#        (AARs copied to target/aars/files by maven-dependency-plugin; with the last two args the app manifest is merged
#         with every AAR manifest by com.android.tools.build:manifest-merger, as AGP does)
set -euo pipefail
SRC=$1; T=$2; FW=$3; JAVA=${4:-}; MMCP=${5:-}; A=$T/aars
OUT=$T/generated-sources/r; MERGED=$T/merged
rm -rf "$OUT" "$MERGED" "$A/res"; mkdir -p "$OUT" "$MERGED/assets" "$A/res"
APP_PKG=$(grep -o 'package="[^"]*"' "$SRC/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
RES=(-S "$SRC/res"); PKGS=(); STAGED=(); LIBMF=()
for f in "$A"/files/*.aar; do
  n=$(basename "$f" .aar); d="$A/res/$n"; mkdir -p "$d"
  unzip -qq -o "$f" "AndroidManifest.xml" "res/*" -d "$d" >/dev/null 2>&1 || [ $? -eq 11 ]
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  LIBMF+=("$d/AndroidManifest.xml")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then STAGED+=("$d/res"); RES+=(-S "$d/res"); fi
done
# names the framework apk defines; library res using newer ones (android:lStar, @android:color/system_accent1_0 ...) is patched
aapt dump resources "$FW" 2>/dev/null | grep -oE "spec resource 0x01[0-9a-f]+ android:[a-z-]+/[A-Za-z0-9_.]+" | sed 's#.*android:##' | sort -u > "$A/framework-names.txt"
python3 "$(dirname "$0")/filter-res.py" "$A/framework-names.txt" 999 "${STAGED[@]}" > "$A/filter-res.log"
if [ -n "$MMCP" ]; then
  "$JAVA" -cp "$MMCP" com.android.manifmerger.Merger --main "$SRC/AndroidManifest.xml" \
    --libs "$(IFS=:; echo "${LIBMF[*]}")" --property PACKAGE="$APP_PKG" \
    --remove-tools-declarations --log WARNING --out "$MERGED/AndroidManifest.xml"
else
  cp "$SRC/AndroidManifest.xml" "$MERGED/AndroidManifest.xml"
fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MERGED/AndroidManifest.xml" "${RES[@]}" -I "$FW" \
  -J "$OUT" --extra-packages "$EXTRA" -F "$T/resources.ap_"
echo "android-res: ${#STAGED[@]} AARs with res, $(wc -l < "$A/filter-res.log") patches (target/aars/filter-res.log), $(find "$OUT" -name R.java | wc -l) R.java, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"
