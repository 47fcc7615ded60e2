#!/usr/bin/env bash
# Android "pre-build" for a plain Maven + Robolectric build (no Gradle, no SDK, no AGP).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs:
#   target/aar/main/*.aar  (compile scope)     target/aar/test/*.aar  (test scope)
# It
#   1. unzips every AAR to target/aars/<file>/ and puts its classes.jar (+ libs/*.jar) into
#      target/classes (main) or target/test-classes (test), so Kotlin, javac and Surefire see them;
#   2. rewrites the two aapt2-only constructs that Debian's aapt v1 rejects in AAR resources;
#   3. merges the library manifests into target/AndroidManifest.xml (tools/merge-manifests.py) and
#      links app + library resources with aapt v1 against Debian's framework-res.apk into
#      target/resources.ap_, generating R.java for every library package (same final ids);
#   4. checks the hand-written app R.java against the ids aapt assigned (pinned by public.xml),
#      drops aapt's app R.java and compiles the library R classes into target/classes;
#   5. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail

BASEDIR=${1:-$(pwd)}
cd "$BASEDIR"
T=target
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "android-prep: 'aapt' missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# Nothing to redo while the pom, the manifest and res/ are older than the last run's output.
if [ -f "$T/resources.ap_" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] \
   && [ -z "$(find pom.xml "$MANIFEST" "$APP_RES" -newer "$T/resources.ap_" | head -1)" ]; then
  echo "android-prep: up to date"; exit 0
fi

rm -rf "$T/aars" "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=()
PKGS=()
LIB_MANIFESTS=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aars/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ -d "$d/res" ]; then
      RES_ARGS+=(-S "$d/res")
    fi
    if [ "$scope" = main ] && [ -f "$d/AndroidManifest.xml" ]; then
      LIB_MANIFESTS+=("$d/AndroidManifest.xml")
    fi
    if [ -s "$d/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# aapt2-only syntax -> aapt v1: <id name="x"/> shorthand; android:lStar (API 31) is unknown to the
# API-29 framework-res.apk that Debian ships.
find "$T/aars" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
find "$T/aars" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's# android:lStar="[^"]*"##g'

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# library <application> components (providers, services, meta-data...) into the app manifest
python3 "$(dirname "$0")/merge-manifests.py" "$MANIFEST" "$T/AndroidManifest.xml" "${LIB_MANIFESTS[@]}"
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# App res first: with several -S, the first one wins; --auto-add-overlay adds library-only resources.
AAPT=(aapt package -f -m --auto-add-overlay --no-version-vectors
  -M "$T/AndroidManifest.xml" -S "$APP_RES" "${RES_ARGS[@]}"
  -I "$FRAMEWORK"
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --output-text-symbols "$T/aapt"
  --extra-packages "$EXTRA")
printf '%q ' "${AAPT[@]}" > "$T/aapt/aapt-command.txt"
"${AAPT[@]}"

# The app's hand-written R.java must agree with what aapt assigned (public.xml pins these ids).
APP_R_DIR=$T/generated-sources/r/${APP_PKG//.//}
HAND_R=src/main/java/${APP_PKG//.//}/R.java
if [ -f "$HAND_R" ]; then
  python3 - "$HAND_R" "$T/aapt/R.txt" <<'EOF'
import re, sys
ids = {}
for line in open(sys.argv[2]):
    p = line.split()
    if p[0] == 'int' and p[1] != 'styleable':
        ids[(p[1], p[2])] = int(p[3], 16)
bad, cls, n = [], None, 0
for line in open(sys.argv[1]):
    m = re.search(r'\bclass\s+(\w+)', line)
    if m:
        cls = m.group(1)
    for name, val in re.findall(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', line):
        n += 1
        if ids.get((cls, name)) != int(val, 0):
            got = ids.get((cls, name))
            bad.append(f'R.{cls}.{name}: hand-written {int(val, 0):#x}, aapt ' + (f'{got:#x}' if got else 'missing'))
if bad:
    sys.exit('android-prep: ' + sys.argv[1] + ' disagrees with aapt (fix res/values/public.xml):\n  ' + '\n  '.join(bad))
print(f'android-prep: {n} ids in {sys.argv[1]} match aapt')
EOF
  rm -f "$APP_R_DIR/R.java"
fi

find "$T/generated-sources/r" -name R.java > "$T/aapt/r-sources.txt"
# Library bytecode still reads R.styleable.<X>_android_lStar (androidx.core's
# ColorStateListInflaterCompat on API >= 31): alias it to the <X>_lStar index of the same array.
xargs -r sed -i -E 's#^([[:space:]]*)public static final int ([A-Za-z0-9_]+)_lStar = ([0-9]+);#&\n\1public static final int \2_android_lStar = \3;#' < "$T/aapt/r-sources.txt"
if [ -s "$T/aapt/r-sources.txt" ]; then
  javac -nowarn -encoding UTF-8 --release 8 -d "$T/classes" @"$T/aapt/r-sources.txt"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/$T/AndroidManifest.xml
android_resource_apk=$BASEDIR/$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$T"/aar/main/*.aar 2>/dev/null | wc -l) main + $(ls "$T"/aar/test/*.aar 2>/dev/null | wc -l) test AARs, R for ${#PKGS[@]} library packages, $T/resources.ap_ ($(stat -c %s "$T/resources.ap_") bytes)"
