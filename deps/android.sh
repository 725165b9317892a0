#!/usr/bin/env bash
# Android side of the deps module (run by exec-maven-plugin from deps/).
#   res:     unpack the AARs, run Debian's aapt over the app's manifest/res and every AAR's res
#            (target/android/resources.ap_ for Robolectric, R.java of each library package), and
#            check that the ids of the app's generated R match the kept src/main/java/.../R.java.
#   classes: put each AAR's classes.jar and libs/*.jar into target/classes.
set -euo pipefail
root=..
out=target/android
case "$1" in
res)
  rm -rf "$out" target/generated-sources/r
  mkdir -p "$out/aars" "$out/fw/res/values" target/generated-sources/r
  packages=()
  aapt_res=(-S "$root/src/main/res")
  for aar in target/aars/*.aar; do
    dir="$out/aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" AndroidManifest.xml -d "$dir"
    unzip -q -o "$aar" 'res/*' -d "$dir" 2>/dev/null || true
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
      # Debian's aapt refuses the short form <id name="x"/>.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
      aapt_res+=(-S "$dir/res")
    fi
  done
  # android:lStar and android:dataExtractionRules (API 31) are missing from Debian's framework-res:
  # a tiny second framework package declares them with the ids android-all 35 uses.
  cat > "$out/fw/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > "$out/fw/res/values/attrs.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>
XML
  aapt package -f -x -M "$out/fw/AndroidManifest.xml" -S "$out/fw/res" -F "$out/fw-stub.apk"
  assets=()
  [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
  extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${aapt_res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -I "$out/fw-stub.apk" \
    -F "$out/resources.ap_" -J target/generated-sources/r --extra-packages "$extra"
  # The app's own R is the kept one: compare the ids, then keep the generated copy out of the build.
  generated=target/generated-sources/r/dev/zenmevan/capture/R.java
  ids() { tr -d ' \t' < "$1" | sed -n 's/^publicstatic\(final\)\?int\([A-Za-z0-9_]*\)=\(0x[0-9a-f]*\);$/\2=\3/p' | sort; }
  missing=$(comm -23 <(ids "$root/src/main/java/dev/zenmevan/capture/R.java") <(ids "$generated"))
  if [ -n "$missing" ]; then echo "aapt ids differ from the kept R.java: $missing" >&2; exit 1; fi
  mv "$generated" "$out/R-app.java"
  ;;
classes)
  for aar in target/aars/*.aar; do
    dir="$out/jars/$(basename "$aar" .aar)"; mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar -d "$dir"
    unzip -q -o "$aar" 'libs/*.jar' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d target/classes; fi
    done
  done
  ;;
esac
