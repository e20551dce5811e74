#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on Maven's
# class paths (unzipped into target/classes or target/test-classes), runs aapt over the
# app + AAR resources, writes R.java files and Robolectric's test_config.properties.
# Also copies the sources to compile (src/main/java and stubs/java, less the marked list of pom.xml;
# src/test/java and stubs/server, less build.test.excluded) into the build directory.
# usage: build-prep.sh <build dir> <aapt -I framework> <own extra R packages, ':'-separated> [excluded] [test excluded]
#   library R classes hold only the symbols of the AAR's R.txt (what AGP does); no R is made for the
#   packages whose R.java is kept in src/main/java (androidx.cardview, cn.com.garrolix.oneapps.push)
set -euo pipefail
T=$1; FRAMEWORK=$2; OWN_PKGS=${3:-}; MODE=trim; EXCLUDED=${4:-}; TEST_EXCLUDED=${5:-}
copy_sources() { # $1 = destination, $2 = excluded globs (** allowed), rest = source roots
  local dest=$1 ex=$2 e; shift 2
  rm -rf "$dest"; mkdir -p "$dest"
  for root in "$@"; do [[ -d $root ]] && cp -a "$root/." "$dest/"; done
  set -f; local globs=($ex); set +f
  shopt -s globstar nullglob; for e in "${globs[@]}"; do rm -rf "$dest"/$e; done; shopt -u globstar nullglob; return 0
}
copy_sources "$T/generated-sources/src" "$EXCLUDED" src/main/java stubs/java
copy_sources "$T/generated-test-sources/src" "$TEST_EXCLUDED" src/test/java stubs/server
X=$T/aar-x; R=$T/generated-sources/r; AP=$T/resources.ap_; STAMP=$X/.stamp
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
if [[ -f $STAMP && -f $AP && -z $(find pom.xml build-prep.sh src/main/AndroidManifest.xml src/main/res "$T/aar" -newer "$STAMP" -print -quit) ]]; then
  echo "aar-prep: up to date"; exit 0
fi
rm -rf "$X" "$R" "$T/rtxt"; mkdir -p "$X" "$R" "$T/rtxt"
RES_ARGS=(); LIB_PKGS=()
declare -A PKG_DIRS=()
unpack() { # $1 = aar, $2 = class dir; classes.jar and libs/*.jar are unzipped into the class dir
  local d=$X/$(basename "$1" .aar) j
  unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
}
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  d=$X/$(basename "$aar" .aar)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n $p && $p != androidx.cardview && $p != cn.com.garrolix.oneapps.push ]] && LIB_PKGS+=("$p") && PKG_DIRS[$p]+="$d "
  if [[ -d $d/res ]]; then
    # aapt2-era values files, made aapt(1)-readable: <id name=x/> and format= on android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done
# aapt(1) rejects a forward "@id/x" that aapt2 accepts: pre-declare every "@+id/x" of the AARs
mkdir -p "$X/_ids/res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  for ((i=1; i<${#RES_ARGS[@]}; i+=2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" || true; done \
    | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$X/_ids/res/values/ids.xml"
RES_ARGS+=(-S "$X/_ids/res")
for aar in "$T"/aar/test/*.aar; do [[ -f $aar ]] && unpack "$aar" "$T/test-classes"; done

if [[ $MODE == full ]]; then EXTRA_LIST=("${LIB_PKGS[@]}"); else EXTRA_LIST=(); fi
EXTRA=$(printf '%s\n' "${EXTRA_LIST[@]}" $(tr ':' ' ' <<<"$OWN_PKGS") | sort -u | paste -sd:)
set -x
aapt package -f -m --auto-add-overlay \
  --min-sdk-version 24 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" $([[ -d src/main/assets ]] && echo -A src/main/assets) \
  -I "$FRAMEWORK" ${EXTRA:+--extra-packages "$EXTRA"} \
  --output-text-symbols "$T/rtxt" -J "$R" -F "$AP"
{ set +x; } 2>/dev/null
if [[ $MODE != full ]]; then
  for p in "${!PKG_DIRS[@]}"; do   # one R per library package: its R.txt names, the app's ids
    out=$R/${p//.//}/R.java; mkdir -p "$(dirname "$out")"
    cat $(for d in ${PKG_DIRS[$p]}; do [[ -f $d/R.txt ]] && echo "$d/R.txt"; done) /dev/null \
    | awk -v pkg="$p" '
      FNR==NR { want[$2" "$3]=1; next }
      ($2" "$3) in want { v=$4; for (i=5;i<=NF;i++) v=v" "$i
        if ($1=="int[]") { gsub(/[{}]/,"",v); v="{"v"}" }
        body[$2]=body[$2] "    public static " $1 " " $3 " = " v ";\n" }
      END { print "package " pkg ";\npublic final class R {"
            for (t in body) print "  public static final class " t " {\n" body[t] "  }"
            print "}" }' - "$T/rtxt/R.txt" > "$out"
  done
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=cn.com.garrolix.oneapps
PROPS
touch "$STAMP"
echo "aar-prep: $(ls "$T"/aar/main/*.aar | wc -l) AARs, $((${#RES_ARGS[@]}/2)) res dirs, R mode $MODE, --extra-packages ${EXTRA:-none}"
