#!/usr/bin/env bash
# Turns the copied AARs (target/aar) into what the app's build reads: one jar of their classes and
# their R classes (target/android-main.jar), one of the test AARs (target/android-test.jar), and the
# app's resource APK compiled by Debian's aapt with the framework's resources (target/app.apk),
# named to Robolectric by target/robolectric/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
app=$(cd .. && pwd)/src/main
t=$(pwd)/target
rm -rf "$t/unz" "$t/gen" "$t/classes-main" "$t/classes-test" "$t/lstar" "$t/assets"
mkdir -p "$t/unz" "$t/gen" "$t/classes-main" "$t/classes-test" "$t/lstar/res/values" "$t/assets" \
  "$t/robolectric/com/android/tools"

res_args=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/unz/$name"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in androidx.test.*|androidx.compose.ui.ui-test*) kind=test ;; *) kind=main ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes-$kind" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  [ "$kind" = main ] || continue
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name="x"/> shorthand (aapt2's) in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# androidx.core names android:lStar (API 31), which Debian's framework-res (API 29) lacks: a tiny
# "android" package declares it with its platform id.
framework=/usr/share/android-framework-res/framework-res.apk
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" -A "$t/assets" \
  -I "$framework" -I "$t/lstar/lstar.apk" --extra-packages "$extra" \
  -J "$t/gen" -F "$t/app.apk" --output-text-symbols "$t/gen" 2> >(grep -v 'is beyond type entryCount' >&2)

# The app's own R classes are the hand-written ones in src/main/java (public.xml pins their ids);
# they are compiled here with the libraries' R classes.
rm -rf "$t/gen/com/caldalin"
{ find "$t/gen" -name R.java; find "$app/java" -name R.java; } > "$t/gen/sources.txt"
javac -nowarn -encoding UTF-8 -d "$t/classes-main" @"$t/gen/sources.txt"
(cd "$t/classes-main" && jar cf "$t/android-main.jar" .)
(cd "$t/classes-test" && jar cf "$t/android-test.jar" .)

cat > "$t/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.apk
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=com.caldalin.networks.owner
PROPS
