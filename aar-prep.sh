#!/usr/bin/env bash
# aar-prep.sh - lets plain Maven compile and test Android code that depends on AARs
# (no Android SDK, no Gradle, no Android Gradle Plugin). Needs: bash, mvn, the JDK's `jar`,
# Debian's `aapt` and `android-framework-res` (for the aapt step only), sha1sum, sed, awk, grep.
#
#   ./aar-prep.sh          run before the first `mvn ...` and again whenever a dependency changes
#   ./aar-prep.sh aapt [build dir]  run by Maven (generate-sources): R.java + a binary resource package
#
# ./aar-prep.sh:
#  1. writes a tiny Maven build extension (only META-INF/plexus/components.xml) into the project-local
#     repository .aar/repo: it declares the dependency type "aar" with file extension "jar", added to
#     class paths. pom.xml loads it with <build><extensions> and lists .aar/repo as a repository.
#  2. reads the dependency graph with `mvn dependency:tree` (POMs only) and picks every artifact whose
#     type is aar or whose POM says <packaging>aar</packaging> (Kotlin-multiplatform POMs name their
#     -android AARs without a type, so Maven would look for a .jar that does not exist);
#  3. downloads those .aar files (throw-away pom + dependency:copy-dependencies), unpacks them into
#     .aar/work/<group>/<artifact>/, and serves each classes.jar (+ libs/*.jar) from .aar/repo under the
#     AAR's own coordinates as a .jar, with a copy of its POM, a maven-metadata.xml and .sha1 files.
#     Maven then resolves every AAR, typed or not, transitively, to its classes on the compile and
#     test class paths;
#  4. makes the AAR resources digestible for aapt v1 and writes the lists the aapt step needs.
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD
REPO=$BASE/.aar/repo
OUT=$BASE/.aar/work
M2=${M2_REPO:-$HOME/.m2/repository}
MVN=${MVN:-mvn}
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

aapt_step() {
  # R.java for the app package and for every AAR package (--extra-packages, same ids), plus
  # target/aapt/resources.ap_ (binary resources.arsc + compiled XML + src/main/assets) for Robolectric.
  local gen=${2:-$BASE/target}/generated-sources/aapt rdir=${2:-$BASE/target}/aapt
  if [ ! -f "$BASE/src/main/AndroidManifest.xml" ]; then echo "aar-prep: no src/main/AndroidManifest.xml, no aapt"; return; fi
  [ -f "$OUT/res-dirs.txt" ] || { echo "aar-prep: run ./aar-prep.sh first" >&2; exit 1; }
  rm -rf "$gen" "$rdir"; mkdir -p "$gen" "$rdir/assets"
  local args=() extra
  [ -d "$BASE/src/main/res" ] && args+=(-S "$BASE/src/main/res")     # first -S wins: app, then AARs
  [ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
  while read -r d; do args+=(-S "$d"); done < "$OUT/res-dirs.txt"
  extra=$(paste -sd: "$OUT/packages.txt")
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" "${args[@]}" -I "$FRAMEWORK_RES" \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$rdir/resources.ap_"
  cp "$BASE/src/main/AndroidManifest.xml" "$rdir/AndroidManifest.xml"
  # the app's R.java is checked in (ids pinned by res/values/public.xml): keep that one
  (cd "$gen" && for r in $(find . -name R.java); do [ ! -f "$BASE/src/main/java/$r" ] || rm "$r"; done)
}
if [ "${1:-}" = aapt ]; then aapt_step "$@"; exit 0; fi

# aapt v1 (Debian, Android 10) vs. AAR resources made by aapt2 for newer SDKs:
#  - <id name="x"/> is aapt2 shorthand: write <item type="id" name="x"/>;
#  - framework attributes newer than framework-res.apk (API 29), e.g. android:lStar (API 31): in a
#    <declare-styleable> declare a local attr android_X instead (same R.styleable field name, so the
#    library still links; the value is never set); drop android:X="..." and <item name="android:X">.
framework_attrs() {
  [ -s "$OUT/framework-attrs.txt" ] || aapt dump resources "$FRAMEWORK_RES" \
    | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$OUT/framework-attrs.txt"
}
normalize_res() {
  local res=$1 x
  find "$res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  for x in $(grep -rhoE '(^|[^/@A-Za-z0-9_.])[?]?android:[a-z][A-Za-z0-9_]*([^A-Za-z0-9_/]|$)' "$res" \
             | sed -E 's/^.*android:([A-Za-z0-9_]+).*$/\1/' | sort -u | comm -23 - "$OUT/framework-attrs.txt"); do
    echo "aar-prep: ${res#$BASE/}: android:$x is newer than framework-res.apk, replaced" >&2
    grep -rlE "android:$x\b" "$res" | xargs sed -i -E \
      -e "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
      -e "s#[[:space:]]android:$x=\"[^\"]*\"##g" \
      -e "/<item name=\"android:$x\">/d"
  done
}

# 1. the artifact-handler extension
ext=$REPO/local/aar/aar-handler/1
if [ ! -f "$ext/aar-handler-1.jar" ]; then
  tmp=$(mktemp -d); mkdir -p "$tmp/META-INF/plexus" "$ext"
  cat > "$tmp/META-INF/plexus/components.xml" <<'XML'
<component-set>
  <components>
    <component>
      <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
      <role-hint>aar</role-hint>
      <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
      <configuration>
        <type>aar</type>
        <extension>jar</extension>
        <language>java</language>
        <addedToClasspath>true</addedToClasspath>
      </configuration>
    </component>
  </components>
</component-set>
XML
  jar cf "$ext/aar-handler-1.jar" -C "$tmp" META-INF
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>aar-handler</artifactId><version>1</version></project>' > "$ext/aar-handler-1.pom"
  rm -rf "$tmp"
fi

# 2. the dependency graph (reads POMs only; no artifact file is needed yet)
mkdir -p "$OUT"
$MVN -B -q $DEP_PLUGIN:tree -DoutputFile="$OUT/tree.txt" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' 
# "|  +- group:artifact:type:version:scope" -> "group artifact type version scope", tree order, root left out
sed -e 's/^[| +\\-]*//' "$OUT/tree.txt" | tail -n +2 | awk -F: 'NF>=5 && !seen[$1":"$2]++ {print $1, $2, $3, $4, $5}' > "$OUT/deps.txt"
: > "$OUT/aars.txt"
while read -r g a t v s; do
  if [ "$t" = aar ] || grep -q '<packaging>aar</packaging>' "$M2/${g//.//}/$a/$v/$a-$v.pom" 2>/dev/null; then
    echo "$g $a $v $s" >> "$OUT/aars.txt"
  fi
done < "$OUT/deps.txt"

# 3. fetch the .aar files (no extension in this throw-away pom, so type aar means the .aar file)
tmp=$OUT/fetch; rm -rf "$tmp"; mkdir -p "$tmp"
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.aar</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  while read -r g a v s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$OUT/aars.txt"
  echo '</dependencies></project>'
} > "$tmp/pom.xml"
$MVN -B -q -f "$tmp/pom.xml" $DEP_PLUGIN:copy-dependencies -Dmdep.useRepositoryLayout=true \
  -DoutputDirectory="$tmp/files" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' 

: > "$OUT/res-dirs.txt"; : > "$OUT/packages.txt"
empty=$(mktemp -d)
while read -r g a v s; do
  dir=$OUT/$g/$a dest=$REPO/${g//.//}/$a/$v
  rm -rf "$dir"; mkdir -p "$dir" "$dest"
  (cd "$dir" && jar xf "$tmp/files/${g//.//}/$a/$v/$a-$v.aar")
  if ls "$dir"/libs/*.jar >/dev/null 2>&1; then            # merge libs/*.jar into the classes jar
    m=$(mktemp -d)
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$m" && jar xf "$j"); done
    rm -f "$m/META-INF/MANIFEST.MF"; jar cf "$dest/$a-$v.jar" -C "$m" .; rm -rf "$m"
  elif [ -f "$dir/classes.jar" ]; then
    cp "$dir/classes.jar" "$dest/$a-$v.jar"
  else                                                     # e.g. the root of a multiplatform library
    jar cf "$dest/$a-$v.jar" -C "$empty" .
  fi
  rm -rf "$dir/classes.jar" "$dir/libs"                    # keep only what aapt needs
  # the POM too: exact-range dependencies ("[1.10.1]") are resolved from the repository whose
  # maven-metadata.xml listed the version first, so .aar/repo must serve POM + jar + metadata
  cp "$M2/${g//.//}/$a/$v/$a-$v.pom" "$dest/$a-$v.pom"
  if [ "$s" != test ]; then                                # resources: what the app ships
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      framework_attrs; normalize_res "$dir/res"
      echo "$dir/res" >> "$OUT/res-dirs.txt"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && { [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; }; then echo "$pkg" >> "$OUT/packages.txt"; fi
  fi
done < "$OUT/aars.txt"
rm -rf "$empty" "$tmp"
awk '!seen[$0]++' "$OUT/packages.txt" > "$OUT/p.tmp" && mv "$OUT/p.tmp" "$OUT/packages.txt"
while read -r g a v s; do                                  # maven-metadata.xml: every version present
  adir=$REPO/${g//.//}/$a
  { echo "<metadata><groupId>$g</groupId><artifactId>$a</artifactId><versioning><versions>"
    for vd in "$adir"/*/; do echo "<version>$(basename "$vd")</version>"; done
    echo "</versions></versioning></metadata>"; } > "$adir/maven-metadata.xml"
done < "$OUT/aars.txt"
find "$REPO" -type f \( -name '*.jar' -o -name '*.pom' -o -name 'maven-metadata.xml' \) | while read -r f; do
  sha1sum "$f" | cut -c1-40 > "$f.sha1"; done
echo "aar-prep: $(wc -l < "$OUT/aars.txt") AARs served from .aar/repo; $(wc -l < "$OUT/res-dirs.txt") resource dirs; $(wc -l < "$OUT/packages.txt") R packages"
