#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{compile,test},
# puts their classes on the classpath (by unzipping into target/classes / target/test-classes),
# and runs Debian's aapt over the app's and the AARs' resources to produce
#   target/generated-sources/r/**/R.java  (app package + every library package that has resources)
#   target/resources.ap_                  (binary resources Robolectric loads)
# Usage: prepare-android.sh <basedir>    (run by exec-maven-plugin in generate-sources)
set -euo pipefail

BASEDIR=${1:-$(pwd)}
cd "$BASEDIR"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
APP_MANIFEST=src/main/AndroidManifest.xml
# Extra R packages that are not AARs (must get the same ids as the app's R).
EXTRA_APP_PACKAGES=(com.talnomex.wifinow com.facebook)

for tool in "$AAPT" unzip perl; do
  command -v "$tool" >/dev/null || { echo "prepare-android: '$tool' not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "prepare-android: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# 1. unpack AARs. classes.jar + libs/*.jar of test-scope AARs (androidx.test:monitor,
#    espresso-idling-resource from Robolectric) -> target/test-classes, of all other scopes
#    -> target/classes (so javac, surefire and Robolectric see them like the project's own classes).
for scopedir in "$T/aar-files"/*/; do
  [ -d "$scopedir" ] || continue
  scope=$(basename "$scopedir")
  if [ "$scope" = test ]; then dest="$T/test-classes"; sub=test; else dest="$T/classes"; sub=main; fi
  for aar in "$scopedir"*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aars/$sub/$name"
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    excludes=()
    # ABS's Watson is replaced by stubs/src/main/java/android/support/v4/app/Watson.java
    [ "$name" = com.actionbarsherlock.actionbarsherlock ] && excludes=(-x 'android/support/v4/app/Watson*.class')
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$dest" "${excludes[@]}"
    done
  done
done

# 2. patch library resources that aapt 1 rejects.
# ActionBarSherlock re-declares attrs that appcompat-v7/design also declare, with a
# different format (or an enum/flag list of its own): aapt says
# 'Attribute "X" already defined with incompatible format'. Keep appcompat's/design's
# definitions and make ABS's declarations plain references.
ABS_VALUES="$T/aars/main/com.actionbarsherlock.actionbarsherlock/res/values/values.xml"
if [ -f "$ABS_VALUES" ]; then
  perl -0pi -e '
    for my $a (qw(background navigationMode displayOptions itemBackground actionBarSize windowMinWidthMajor windowMinWidthMinor)) {
      s{<attr name="$a" format="[^"]*"\s*/>}{<attr name="$a" />}g;            # <attr name=.. format=.. />
      s{<attr name="$a"(?: format="[^"]*")?>.*?</attr>}{<attr name="$a" />}gs; # <attr name=..>enum/flag..</attr>
    }
    s{^\s*<attr name="background" />\n}{}m;  # top-level copy (appcompat defines it), keep the styleable ones
  ' "$ABS_VALUES"
fi

# 3. The app's layouts reuse some library layout names (design_layout_tab_icon is a screen of the app, and
#    the design library's TabLayout inflates its own design_layout_tab_icon as a tab's icon). The app's copy
#    wins; each library keeps its own copy under <name>_lib, and step 4 points the libraries' R at it.
#    A library's qualified variants (the design library's layout-sw600dp-v13 snackbar) would win over the
#    app's copy on such screens: they move to <name>_lib as well.
rm -rf "$T/lib-layouts"; mkdir -p "$T/lib-layouts/layout"
for f in src/main/res/layout/*.xml; do
  n=$(basename "$f" .xml)
  for lib in "$T"/aars/main/*/res/layout/"$n".xml; do [ -f "$lib" ] && cp "$lib" "$T/lib-layouts/layout/${n}_lib.xml"; done
  for lib in "$T"/aars/main/*/res/layout-*/"$n".xml; do
    [ -f "$lib" ] || continue
    q=$(basename "$(dirname "$lib")"); mkdir -p "$T/lib-layouts/$q"; mv "$lib" "$T/lib-layouts/$q/${n}_lib.xml"
  done
done
RES_ARGS=(-S src/main/res -S "$T/lib-layouts")
PKGS=("${EXTRA_APP_PACKAGES[@]}")
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)
for dir in "$T/aars/main"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSET_ARGS=()
[ -d src/main/assets ] && ASSET_ARGS=(-A src/main/assets)

AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay
  -M "$APP_MANIFEST"
  -I "$FRAMEWORK_RES"
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}"
  --extra-packages "$EXTRA"
  -J "$T/generated-sources/r"
  -F "$T/resources.ap_")
echo "prepare-android: ${AAPT_CMD[*]}"
# aapt's libpng complains about the sRGB profile of a few ABS PNGs; drop just that noise.
"${AAPT_CMD[@]}" 2>&1 | { grep -v 'libpng warning: iCCP: known incorrect sRGB profile' || true; }
# 4. point the library packages' R.layout.<name> at <name>_lib (the app's R and its extra packages keep theirs)
for f in "$T"/lib-layouts/layout/*_lib.xml; do
  [ -f "$f" ] || continue
  n=$(basename "$f" _lib.xml)
  id=$(sed -n "s/.*public static final int ${n}_lib=\(0x[0-9a-f]*\);/\1/p" "$T/generated-sources/r/${APP_PKG//.//}/R.java")
  grep -rl --include=R.java "public static final int $n=" "$T/generated-sources/r" \
    | grep -v -e "/${APP_PKG//.//}/" -e /com/talnomex/wifinow/ -e /com/facebook/ \
    | xargs -r sed -i "s/public static final int $n=0x[0-9a-f]*;/public static final int $n=$id;/"
done
# aapt writes a Manifest class for each package from the declared permissions; the project's own
# com.talnomex.vr.Manifest (and com.talnomex.wifinow.Manifest) stand for them.
find "$T/generated-sources/r" -name Manifest.java -delete
echo "prepare-android: $(find "$T/generated-sources/r" -name R.java | wc -l) R.java files, $T/resources.ap_ ($(wc -c < "$T/resources.ap_") bytes)"
