#!/usr/bin/env bash
# Android resource + AAR + JNI step, run by Maven (exec-maven-plugin, phase generate-sources)
# from the project base directory, after maven-dependency-plugin:copy-dependencies has put
# every AAR of the graph into target/aar/<scope>/<groupId>.<artifactId>-<version>.aar.
#
# Needs: apt-get install -y aapt android-framework-res ; gcc ; unzip ; a JDK.
set -euo pipefail

T=target
R_PKG=com.seldenix.geekbench                          # Java package of the committed R.java
R_JAVA=src/main/java/com/seldenix/geekbench/R.java
RES=src/main/res
MANIFEST=src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk  # API 29 android.jar stand-in for aapt v1
GEN=$T/generated-sources/r
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-build.sh: run: apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# ---------------------------------------------------------------- 1. AARs
# classes.jar (+ libs/*.jar) -> target/classes (main scopes) or target/test-classes (test scope);
# res/ -> an aapt overlay (-S); R.txt -> the symbols of <manifest package>.R.
rm -rf "$T/aar-x" "$T/aar-rtxt" "$T/aapt-r" "$GEN"
mkdir -p "$T/aar-x" "$T/aar-rtxt" "$T/aapt-r" "$T/classes" "$T/test-classes" "$GEN"
lib_res=()
for aar in "$T"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res is API 29: resources qualified -v30 and up may reference newer android: symbols; drop them
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # aapt2-isms that aapt v1 rejects:
    #  <id name="x"/>                       -> <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> inside a styleable re-defines a framework attr -> drop format
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    #  forward references: @id/x used before android:id="@+id/x" in the same file -> @+id/x
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    lib_res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # symbols this library's classes read from <its package>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    cat "$d/R.txt" >> "$T/aar-rtxt/$pkg"
  fi
done

# ---------------------------------------------------------------- 2. public.xml from R.java
# Copy the app's res and add values/public.xml pinning every committed R id whose
# resource the res/ defines (aapt v1 rejects a <public> for an undefined resource).
APPRES=$T/res-app
rm -rf "$APPRES"; mkdir -p "$APPRES"
cp -R "$RES"/. "$APPRES"/
find "$APPRES" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
: > "$APPRES/values/zz_generated_ids.xml"
{
  # defined resources, as "type name origin" lines (origin: v = values file, f = file, x = @+id in xml)
  for f in "$RES"/*/*; do
    dir=$(basename "$(dirname "$f")"); type=${dir%%-*}; base=$(basename "$f"); name=${base%%.*}
    if [ "$type" = values ]; then
      # <string name=..>, <color ..>, <style ..>, <item type="id" name=..>, <string-array ..> ...
      sed -n 's/.*<\([a-z-]*\)[^>]*name="\([^"]*\)".*/\1 \2 &/p' "$f" | while read -r tag n rest; do
        case $tag in
          item) t=$(printf '%s' "$rest" | sed -n 's/.*type="\([^"]*\)".*/\1/p')
                if [ -n "$t" ]; then echo "$t $n v"; fi;;
          string-array|integer-array|array) echo "array $n v";;
          declare-styleable|enum|flag|public|eat-comment) ;;
          *) echo "$tag $n v";;
        esac
      done
    else
      echo "$type $name f"
      grep -o '@+id/[A-Za-z0-9_.]*' "$f" | sed 's#@+id/\(.*\)#id \1 x#' || true
    fi
  done
} | sort -u > "$T/res-defined.txt"

# public.xml for every committed R field whose resource is defined; aapt v1 checks <public>
# before it compiles layouts, so ids that only appear as @+id/ must also be declared in values.
awk -v ids="$APPRES/values/zz_generated_ids.xml" '
  FNR == NR { n = $2; gsub(/\./, "_", n); key = $1 " " n; name[key] = $2
              if ($3 == "x") { if (!(key in src)) src[key] = "x" } else src[key] = "v"
              next }                                               # R field names use _ for .
  /static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1); next }
  /public static (final )?int [A-Za-z0-9_]+ *= *0x/ {
    line = $0; sub(/.*public static (final )?int /, "", line); split(line, kv, /[ =;]+/)
    key = type " " kv[1]
    if (key in name) {
      printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name[key], kv[2]
      if (src[key] == "x") printf "  <item type=\"id\" name=\"%s\"/>\n", name[key] > ids
    }
  }
' "$T/res-defined.txt" "$R_JAVA" > "$T/public-entries.txt"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$APPRES/values/zz_generated_ids.xml"; echo '</resources>'; } \
  > "$T/ids.tmp" && mv "$T/ids.tmp" "$APPRES/values/zz_generated_ids.xml"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$T/public-entries.txt"; echo '</resources>'; } \
  > "$APPRES/values/public.xml"
total=$(grep -cE 'public static (final )?int [A-Za-z0-9_]+ *= *0x' "$R_JAVA")
echo "android-build.sh: pinned $(wc -l < "$T/public-entries.txt") of $total ids in $R_JAVA (the rest are not defined by $RES)"

# ---------------------------------------------------------------- 3. aapt v1
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m \
  -M "$MANIFEST" \
  -I "$FW" \
  -S "$APPRES" "${lib_res[@]}" \
  "${assets[@]}" \
  --auto-add-overlay \
  --non-constant-id \
  --custom-package "$R_PKG" \
  --output-text-symbols "$T" \
  -J "$T/aapt-r" \
  -F "$T/resources.ap_"

# The app's own R comes from the committed R.java: aapt's R.java (target/aapt-r, not a source root)
# is only used to check that aapt assigned every pinned id.
gen_r=$T/aapt-r/$(echo "$R_PKG" | tr . /)/R.java
awk '/static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1); next }
     /public static (final )?int [A-Za-z0-9_]+ *= *0x/ { l = $0; sub(/.*public static (final )?int /, "", l); split(l, kv, /[ =;]+/); print type, kv[1], kv[2] }' \
  "$gen_r" | sort > "$T/r-generated.txt"
sed -n 's/.*type="\([^"]*\)" name="\([^"]*\)" id="\([^"]*\)".*/\1 \2 \3/p' "$T/public-entries.txt" \
  | awk '{ n = $2; gsub(/\./, "_", n); print $1, n, $3 }' | sort > "$T/r-pinned.txt"
missing=$(comm -23 "$T/r-pinned.txt" "$T/r-generated.txt")
if [ -n "$missing" ]; then
  echo "android-build.sh: aapt did not assign these committed ids:" >&2; echo "$missing" >&2; exit 1
fi

# Library R classes: each holds only the symbols its AAR's R.txt lists, with the ids aapt just
# assigned (target/R.txt). Much smaller than aapt --extra-packages, which puts every symbol in every R.
for f in "$T"/aar-rtxt/*; do
  [ -e "$f" ] || continue
  pkg=$(basename "$f")
  out=$GEN/$(echo "$pkg" | tr . /)/R.java
  mkdir -p "$(dirname "$out")"
  sort -u "$f" | awk -v pkg="$pkg" '
    FNR == NR { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); val[$2 " " $3] = v } else val[$2 " " $3] = $4; next }
    { key = $2 " " $3
      if (!(key in val)) { missing++; next }   # e.g. symbols of an older transitive dep no longer in the graph
      t = $2; if (!(t in seen)) { seen[t] = 1; types[++nt] = t }
      body[t] = body[t] "    public static " $1 " " $3 " = " val[key] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
          for (i = 1; i <= nt; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", types[i], types[i], body[types[i]]
          print "}"
          if (missing) printf "android-build.sh: %s.R: skipped %d symbols that no resource in the graph defines\n", pkg, missing > "/dev/stderr" }' \
    "$T/R.txt" - > "$out"
done

# ---------------------------------------------------------------- 4. JNI library
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall -pthread \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$T/native/libgeekbench.so" stubs/*.c -lm
