#!/bin/bash
# Build step run by Maven (pom.xml): unpacks each AAR that maven-dependency-plugin copied to
# target/aar, puts its classes in target/classes, then links the app's resources with those of the
# AARs into target/resources.ap_ (read by Robolectric, see test_config.properties) and compiles the
# R classes of the AARs' packages. The app's own R is src/main/java/.../R.java.
set -e
cd target
rm -rf r; mkdir -p classes r
extra=""; res=""
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${extra#:}" -m -J r -F resources.ap_
rm -rf r/com/lanreria
javac -nowarn -d classes $(find r -name R.java)
