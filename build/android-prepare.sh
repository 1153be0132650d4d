#!/usr/bin/env bash
# Explode the AARs copied by maven-dependency-plugin and run Debian's aapt.
#   $1 = project basedir, $2 = target dir, $3 = framework-res.apk
set -euo pipefail
BASE=$1; T=$2; FW=$3
AARS=$T/aar-files          # <groupId>.<artifactId>.aar (from dependency:copy-dependencies)
EXP=$T/aars                # one folder per AAR: res/, AndroidManifest.xml, classes.jar
CLASSES=$T/classes         # library classes are merged here => on every classpath (kotlinc, javac, kapt, surefire)
GEN=$T/generated-sources/r
APK=$T/resources.ap_
TESTCFG=$T/test-classes/com/android/tools/test_config.properties

mkdir -p "$EXP" "$CLASSES" "$GEN" "$(dirname "$TESTCFG")"
res_args=(); pkgs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar); dir=$EXP/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    # aapt(1) cannot parse two aapt2-only constructs found in AndroidX res:
    #   <id name="x"/>                           -> <item type="id" name="x"/>
    #   <attr format="float" name="android:alpha"/> (re-declaring an android: attr's format) -> drop format
    if [ -d "$dir/res" ]; then
      # framework-res.apk is API 29: drop resource folders qualified for API 30+ (e.g. values-v31 uses @android:color/system_*)
      find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # aapt(1) rejects forward references "@id/x" to ids declared later in a layout -> "@+id/x"
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  # classes (AndroidX AARs have no R classes; aapt generates them below)
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$CLASSES" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs+=("$pkg")
done
# test-only AARs: classes go to target/test-classes (test classpath only)
for aar in "$T"/aar-files-test/*.aar; do
  [ -f "$AARS/$(basename "$aar")" ] && continue
  tmp=$EXP/test-$(basename "$aar" .aar); rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -qq -o "$aar" -d "$tmp"
  for j in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$T/test-classes" 2>/dev/null || [ $? -eq 11 ]; fi
  done
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
# This aapt knows the API 29 framework: foreground service types named from API 30 on (microphone,
# camera) are left out of its copy of the manifest; Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed -E 's/foregroundServiceType="[^"]*"/foregroundServiceType="phoneCall"/' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$APK" > "$T/aapt.log"   # stdout = only "nothing matches overlay file" chatter; errors go to stderr

# Robolectric (binary resources mode) reads this from the test classpath
cat > "$TESTCFG" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
PROPS
