#!/usr/bin/env bash
# Called by pom.xml before compiling. Fetches the androidx artifacts listed in android-closure.txt
# (without their transitive dependencies, whose POMs Maven can't resolve), unzips their classes
# into target/classes (Robolectric's own AARs into target/test-classes), packages the resources
# with aapt, compiles the AARs' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
W=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_AARS="androidx.test:monitor:1.8.0:aar androidx.test.espresso:espresso-idling-resource:3.7.0:aar"
rm -rf "$W" && mkdir -p "$W/libs" "$W/aar" "$W/r" target/classes target/test-classes/com/android/tools

{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local</groupId><artifactId>android-closure</artifactId><version>1</version><dependencies>'
  for coordinates in $(cat android-closure.txt) $TEST_AARS; do
    IFS=: read -r group artifact version type <<< "$coordinates"
    echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>"
    echo "<type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$W/pom.xml"
mvn -B -q -f "$W/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory=libs

unpack_jar() { unzip -q -o "$1" -d "$2"; }
packages=()
resource_dirs=()
for file in "$W"/libs/*; do
  name=$(basename "$file")
  target=target/classes
  case "$name" in monitor-*|espresso-idling-resource-*) target=target/test-classes ;; esac
  if [ "${name##*.}" = jar ]; then unpack_jar "$file" "$target"; continue; fi
  dir="$W/aar/${name%.aar}"
  unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_jar "$jar" "$target"; done
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ] && [ "$target" = target/classes ]; then
    # aapt 1 knows neither aapt2's <id name="x"/> nor attributes newer than API 29.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e '/android:lStar/d' {} +
    resource_dirs+=(-S "$dir/res")
  fi
done
rm -rf target/classes/META-INF/versions target/test-classes/META-INF/versions

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resource_dirs[@]}" \
  -I "$FRAMEWORK" -F "$W/resources.apk" -m -J "$W/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The project keeps its own R.java, whose ids res/values/public.xml pins.
rm "$W/r/com/zendatra/xiaodaka/R.java"
javac -nowarn -d target/classes $(find "$W/r" -name R.java)

cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$W/resources.apk
android_custom_package=com.zendatra.xiaodaka
PROPERTIES
