#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  android-res.sh <basedir> <build dir>
# Input: <build dir>/aar/main/*.aar and <build dir>/aar/test/*.aar (dependency:copy-dependencies)
#  1. puts classes.jar and libs/*.jar of every AAR on the class path by unzipping them:
#     main AARs -> target/classes, test-only AARs -> target/test-classes
#  2. compiles src/main/res + the main AARs' res with aapt into target/resources.ap_
#     (binary resources + binary manifest, what Robolectric's binary mode loads) and writes
#     R.java for the app package and, with --extra-packages, for every AAR's package.
set -euo pipefail
base=$1; out=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

gen=$out/generated-sources/r
rm -rf "$gen" "$out/aar-x"
mkdir -p "$gen" "$out/classes" "$out/test-classes"
shopt -s nullglob

unpack() { # <aar> <class dir>; sets $d to the AAR's unpacked folder
  local aar=$1 dest=$2 j
  d=$out/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do   # some AARs ship only libs/*.jar
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  # no jar manifest or signature may end up in the project's own jar
  rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
}

res=(-S "$base/src/main/res")   # the app's own resources first: the first -S wins
extra=()
for aar in "$out"/aar/main/*.aar; do
  unpack "$aar" "$out/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -n "$pkg" ]; then extra+=("$pkg"); fi
done
for aar in "$out"/aar/test/*.aar; do
  unpack "$aar" "$out/test-classes"
done

args=(package -f -m --auto-add-overlay
      -M "$base/src/main/AndroidManifest.xml" "${res[@]}"
      -I "$FRAMEWORK_RES" -J "$gen" -F "$out/resources.ap_")
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
if [ ${#extra[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
"$AAPT" "${args[@]}"
