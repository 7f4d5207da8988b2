#!/usr/bin/env bash
# Does what Gradle's Android plugin would, for Maven (run by exec-maven-plugin in generate-sources):
# puts the classes of the AARs that maven-dependency-plugin copied into target/aar onto the class
# path, makes R (app, helper library and every AAR package) and the resource apk with Debian's
# aapt 1, and writes Robolectric's test_config.properties. Each step is skipped when up to date.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
APK=$T/app-resources.apk
[ -x "$(command -v aapt)" ] && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. unzip each AAR; its classes.jar (and libs/*.jar): main ones into target/classes, test-only ones
#    (aar/test holds all, less those in aar/main) into target/test-classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for a in $T/aar/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; name=$(basename $d); stamp=$out/.aar-$name
    [ $scope = test ] && [ -f $T/aar/main/$name.aar ] && continue   # names are groupId.artifactId
    [ -f $d/.done ] || (rm -rf $d && mkdir $d && cd $d && jar xf $a && touch .done)
    [ -f $stamp ] && continue
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $out && jar xf $j); done
    rm -f $out/module-info.class; touch $stamp
  done
done

# 2. res of each AAR, rewritten where aapt 1 reads less than aapt 2; packages for --extra-packages
pkgs="com.velrifen.helper"; res=""
for a in $T/aar/main/*.aar; do
  d=${a%.aar}; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    r=$T/aar-res/$(basename $d)
    if [ ! -d $r ]; then
      mkdir -p $r && cp -r $d/res/. $r/
      find $r -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g;
        s#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find $r -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +   # aapt 1 wants ids defined before use
    fi
    res="$res -S $r"
  fi
done

# 3. aapt: R.java for every package and the resource apk, when res, manifest or AARs changed
mkdir -p src/main/res
if [ ! -f $APK ] || [ -n "$(find src/main/res $MANIFEST $T/aar-res -newer $APK -print -quit 2>/dev/null)" ]; then
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay --non-constant-id -M $MANIFEST -S src/main/res $res \
    -I $FW -J $T/generated-sources/r --extra-packages "$pkgs" -F $APK.tmp
  mv $APK.tmp $APK
fi

# 4. Robolectric finds the resource apk through this file on the test class path
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=com.velrifen.storyslabandroid
EOF
