#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, then links the app's resources with aapt:
# R.java for com.welnora.minecloud and the extra packages, and target/resources.ap_ (with src/main/assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=()
PKGS=(com.cyvolio.yueyangvod io.jaldenia.debugdrawer.timber)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-unpacked/$name
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes -x 'META-INF/*'
  done
  # androidx.core comes for its classes (FlexboxLayout calls ViewCompat); its values clash with support-compat's
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$name" != androidx.core.core ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
