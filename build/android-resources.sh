#!/usr/bin/env bash
# Compiles Android resources with Debian's aapt (v1) for a plain-Maven build.
# Called by maven-antrun-plugin in generate-sources:
#   android-resources.sh <basedir> <builddir> <app-package>
# Inputs  (written earlier in the same phase by maven-dependency-plugin:build-classpath):
#   <builddir>/aar-main.txt, <builddir>/aar-test.txt   ':'-separated paths of the .aar files
# Outputs:
#   <builddir>/aar/<name>/, <builddir>/aar-test/<name>/   exploded aars (classes.jar is unzipped
#                                                         into target/classes by antrun afterwards)
#   <builddir>/generated-sources/aapt/**/R.java           app R + R of every library package
#                                                         whose classes load their own R
#   <builddir>/aapt/resources.ap_                          binary resources.arsc + res/ + assets/
#   <builddir>/test-classes/com/android/tools/test_config.properties   (read by Robolectric)
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
APP_PACKAGE=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
# Library R classes that are committed by hand; aapt must not generate them. Their ids are pinned
# with <public> declarations generated from the committed R.java (see step 5).
HANDWRITTEN_R=(androidx.recyclerview)

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

# 1. explode the aars, in Maven's classpath order (declared deps first, then transitive ones)
explode() { # <list-file> <dest-dir>
    local list=$1 dest=$2 aar name
    rm -rf "$dest"; mkdir -p "$dest"; : > "$dest.order"
    [ -s "$list" ] || return 0
    tr ':' '\n' < "$list" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ ! -e "$dest/$name" ] || { echo "duplicate aar name $name" >&2; exit 1; }
        mkdir -p "$dest/$name"
        unzip -q -o "$aar" -d "$dest/$name"
        echo "$name" >> "$dest.order"
    done
}
explode "$OUT/aar-main.txt" "$OUT/aar"
explode "$OUT/aar-test.txt" "$OUT/aar-test"

# 2. make the libraries' (aapt2-era) res digestible for aapt 1
mapfile -t LIBS < "$OUT/aar.order"
RES_ARGS=()
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS+=(-A "$APP_ASSETS")
for lib in "${LIBS[@]}"; do
    res=$OUT/aar/$lib/res
    if [ -d "$res" ] && [ -n "$(find "$res" -type f -print -quit)" ]; then
        # <id name="x"/> is aapt2-only syntax; aapt1 wants <item type="id" name="x"/>.
        # <attr format=".." name="android:x"/> inside declare-styleable re-defines a framework attr
        # for aapt1 ("Attribute "android:alpha" has already been defined"): drop the format.
        find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
        # aapt1 does not allow forward references to ids declared later with @+id.
        find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$res")
    fi
    assets=$OUT/aar/$lib/assets
    if [ -d "$assets" ] && [ -n "$(find "$assets" -type f -print -quit)" ]; then
        ASSET_ARGS+=(-A "$assets")
    fi
done

# 3. which library R classes are loaded by the libraries' compiled code? (scan the class files)
#    (only packages that really are some aar's manifest package count)
is_handwritten() { local p; for p in "${HANDWRITTEN_R[@]}"; do [ "$p" = "$1" ] && return 0; done; return 1; }
LIB_PACKAGES=" $(for lib in "${LIBS[@]}"; do
    sed -n -E 's/.*[[:space:]]package="([^"]+)".*/\1/p' "$OUT/aar/$lib/AndroidManifest.xml" | head -1
done | tr '\n' ' ') "
EXTRA=()
while read -r pkg; do
    [ "$pkg" = "$APP_PACKAGE" ] && continue
    is_handwritten "$pkg" && continue
    case "$LIB_PACKAGES" in *" $pkg "*) EXTRA+=("$pkg") ;; esac
done < <(for lib in "${LIBS[@]}"; do
             jar=$OUT/aar/$lib/classes.jar
             [ -f "$jar" ] && unzip -p "$jar" '*.class' 2>/dev/null | grep -a -o -E '[A-Za-z0-9_/]+/R\$[a-z]+' || true
         done | sed -e 's#/R\$.*##' -e 's#/#.#g' | grep -v -x 'android' | sort -u)

COMMON=(-M "$MANIFEST" -I "$FRAMEWORK_RES" --auto-add-overlay)

# 4. pass 1: let aapt assign ids freely, only to learn which resource types exist (-P)
mkdir -p "$OUT/aapt"
"$AAPT" package "${COMMON[@]}" -S "$APP_RES" "${RES_ARGS[@]}" -P "$OUT/aapt/pass1-public.xml"

# 5. pin ids. aapt1 can pin ids with <public>, but it aborts ("First type is not attr!") unless
#    type 0x01 is attr or empty. The hand-written R needs attr=0x03, so EVERY type must be pinned
#    (one <public> per type) to ids other than 0x01, leaving 0x01 empty.
PINS=$OUT/aapt/pins/values
mkdir -p "$PINS"
awk -v pins="$PINS/public.xml" -v pass1="$OUT/aapt/pass1-public.xml" '
    function num(s,   i, c, v) {   # decimal or 0x-hex (mawk has no strtonum)
        if (s !~ /^0[xX]/) return s + 0
        v = 0; s = tolower(substr(s, 3))
        for (i = 1; i <= length(s); i++) { c = index("0123456789abcdef", substr(s, i, 1)) - 1; v = v * 16 + c }
        return v
    }
    # hand-written R.java files: "public static final class T {" ... "public static final int N = V;"
    FNR == 1 { cls = "" }
    /static final class [a-z]+/ { match($0, /class [a-z]+/); cls = substr($0, RSTART + 6, RLENGTH - 6) }
    cls != "" && cls != "styleable" && /static final int [A-Za-z0-9_]+ *= *(0[xX][0-9a-fA-F]+|[0-9]+) *;/ {
        line = $0; sub(/.*static final int /, "", line); sub(/;.*/, "", line); gsub(/ /, "", line)
        split(line, kv, "=")
        id = num(kv[2])
        type_id = int(id / 65536) % 256
        if ((cls in fixed) && fixed[cls] != type_id) { print "conflicting type ids for " cls > "/dev/stderr"; exit 1 }
        fixed[cls] = type_id; used[type_id] = 1
        out[++n] = sprintf("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />", cls, kv[1], id)
    }
    END {
        # one pin per remaining type, from pass 1 (first resource of each type)
        while ((getline l < pass1) > 0) {
            if (l !~ /<public type="/) continue
            t = l; sub(/.*type="/, "", t); sub(/".*/, "", t)
            nm = l; sub(/.*name="/, "", nm); sub(/".*/, "", nm)
            if ((t in fixed) || (t in first)) continue
            first[t] = nm; order[++m] = t
        }
        next_id = 2
        for (i = 1; i <= m; i++) {
            while (next_id in used) next_id++
            used[next_id] = 1
            out[++n] = sprintf("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\" />", order[i], first[order[i]], next_id)
        }
        print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated by build/android-resources.sh -->\n<resources>" > pins
        for (i = 1; i <= n; i++) print out[i] > pins
        print "</resources>" > pins
    }' $(for p in "${HANDWRITTEN_R[@]}"; do echo "$BASE/src/main/java/${p//.//}/R.java"; done)

# 6. pass 2: the real thing
GEN=$OUT/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA_ARG=()
if [ ${#EXTRA[@]} -gt 0 ]; then EXTRA_ARG=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")"); fi
"$AAPT" package -f -m "${COMMON[@]}" \
    -S "$APP_RES" -S "$OUT/aapt/pins" "${RES_ARGS[@]}" \
    "${ASSET_ARGS[@]}" \
    -J "$GEN" "${EXTRA_ARG[@]}" \
    -F "$OUT/aapt/resources.ap_"

# 7. tell Robolectric where the manifest and the binary resources are
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/aapt/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $((${#RES_ARGS[@]} / 2)) library res dirs"
