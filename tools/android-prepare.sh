#!/usr/bin/env bash
# Runs in the generate-sources phase, after maven-dependency-plugin:build-classpath has
# written the paths of all AARs (in the local repository) to target/aars/main.list
# (compile+runtime scope) and target/aars/test.list (test scope).
#  0. unzips each AAR under target/aars/ and patches its res/ for aapt v1;
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test), so kotlinc, javac and surefire all see them;
#  2. runs aapt (v1, Debian) over app res + every AAR's res -> R.java for the app
#     package and for every library package, plus target/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Usage: android-prepare.sh <basedir> <builddir> <app-package>
set -euo pipefail
base=$1
build=$2
app_pkg=$3
aars=$build/aars
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$build/generated-sources/r
aapt_bin=${AAPT:-aapt}

command -v "$aapt_bin" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }
shopt -s nullglob

# aapt v1 (Android 10) rejects three aapt2-era forms found in AAR res/ (seen in savedstate 1.1.0,
# lifecycle-runtime/-viewmodel 2.3.1, constraintlayout 2.x, material 1.4.0):
#  <id name="x"/>          "Found tag id where item is expected"  -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> in a declare-styleable
#                          "Attribute "android:alpha" has already been defined" -> drop the format
#  app:checkedButton="@id/x" before android:id="@+id/x" in the same layout
#                          "No resource found that matches the given name (at 'checkedButton'
#                          with value '@id/...')"              -> "@+id/x" (declares it if missing)
fix_res_for_aapt1() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
}

# 0. unzip each AAR listed (in Maven's resolution order) by maven-dependency-plugin
#    build-classpath into target/aars/<scope>/<NN>-<file name>/ ; NN keeps the order
for scope in main test; do
  list=$aars/$scope.list
  [ -f "$list" ] || { echo "missing $list (maven-dependency-plugin build-classpath)" >&2; exit 1; }
  mkdir -p "$aars/$scope"
  n=0
  declare -A keep=()
  IFS=: read -r -a files < "$list" || true
  for f in "${files[@]}"; do
    [ -n "$f" ] || continue
    n=$((n + 1))
    d=$aars/$scope/$(printf '%03d' "$n")-$(basename "$f" .aar)
    keep[$d]=1
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$f" -d "$d"
      fix_res_for_aapt1 "$d/res"
      touch "$d/.unpacked"
    fi
  done
  # drop dirs of AARs no longer listed (other version, other order)
  for d in "$aars/$scope"/*/; do
    [ -n "${keep[${d%/}]:-}" ] || rm -rf "$d"
  done
done

# 1. classes
extract_classes() { # <aar dir> <dest>
  local d=$1 dest=$2 j
  mkdir -p "$dest"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}
# re-extract only when an AAR was (re)unpacked or the output dir was cleaned
for scope in main test; do
  dest=$build/classes; [ "$scope" = test ] && dest=$build/test-classes
  stamp=$dest/META-INF/aar-classes.stamp
  stale=
  [ -f "$stamp" ] || stale=1
  for d in "$aars/$scope"/*/; do [ "$d/.unpacked" -nt "$stamp" ] && stale=1; done
  if [ -n "$stale" ]; then
    for d in "$aars/$scope"/*/; do extract_classes "$d" "$dest"; done
    mkdir -p "$dest/META-INF"; touch "$stamp"
  fi
done

# 2. resources
res_args=(-S "$base/src/main/res")
libs=()   # "<package> <R.txt>" of every library that has R symbols
for d in "$aars"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # a library needs its own R class only if its R.txt lists symbols
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && libs+=("$pkg $d/R.txt")
  fi
done
assets_args=()
[ -d "$base/src/main/assets" ] && assets_args=(-A "$base/src/main/assets")

rm -rf "$gen" "$build/r-txt"; mkdir -p "$gen" "$build/r-txt"; : > "$build/r-txt/missing-symbols.txt"
aapt_cmd=("$aapt_bin" package -f -m --auto-add-overlay --no-version-vectors
  -M "$base/src/main/AndroidManifest.xml"
  "${res_args[@]}" "${assets_args[@]}"
  -I "$fw"
  -J "$gen"
  --output-text-symbols "$build/r-txt"
  -F "$build/resources.ap_")
printf '%q ' "${aapt_cmd[@]}" > "$build/aapt-command.txt"; echo >> "$build/aapt-command.txt"
"${aapt_cmd[@]}" || { echo "aapt failed; command in $build/aapt-command.txt" >&2; exit 1; }

# R class for each library package, holding only the symbols in the library's own
# R.txt, with the ids aapt gave them in the app (what the Android Gradle plugin does).
# ("aapt --extra-packages p1:p2:..." also works, but writes the full R, ~37k lines,
#  for every package: 33 x 2 MB of source for kotlinc and javac.)
gen_lib_r() { # <package> <library R.txt>
  local pkg=$1 lib_r=$2 out
  out=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v warnings="$build/r-txt/missing-symbols.txt" '
    NR == FNR { k = $2 " " $3; t = $1; $1 = $2 = $3 = ""; sub(/^ +/, ""); val[k] = $0; jt[k] = t; next }
    {
      k = $2 " " $3
      if (!(k in val)) { missing++; next }
      if (!(k in done)) {
        done[k] = 1
        if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 }
        body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n"
      }
    }
    END {
      print "/* generated by tools/android-prepare.sh from the library R.txt */"
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= n; i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
      print "}"
      if (missing) printf "%s: %d symbols of its R.txt are not in the app R.txt (resources of other versions of its dependencies)\n", pkg, missing >> warnings
    }' "$build/r-txt/R.txt" "$lib_r" > "$out"
}
declare -A done_pkg=()
for entry in "${libs[@]}"; do
  pkg=${entry%% *}; lib_r=${entry#* }
  if [ -n "${done_pkg[$pkg]:-}" ]; then
    # two AARs with one package (rare): merge their R.txt files
    cat "${done_pkg[$pkg]}" "$lib_r" > "$build/r-txt/$pkg.R.txt"; lib_r=$build/r-txt/$pkg.R.txt
  fi
  done_pkg[$pkg]=$lib_r
  gen_lib_r "$pkg" "$lib_r"
done

# the second R package that some first-commit files name: the app's R, same ids
mkdir -p "$gen/com/ixrevia/suneast"
sed "s/^package $app_pkg;/package com.ixrevia.suneast;/" "$gen/${app_pkg//.//}/R.java" > "$gen/com/ixrevia/suneast/R.java"

# 3. Robolectric build-system API config (keys read by
#    org.robolectric.internal.DefaultManifestFactory in robolectric-4.18.1.jar)
cfg=$build/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_pkg
PROPS

