#!/bin/sh
# Android build steps Maven lacks, run in generate-sources: puts each AAR's classes in target/classes, makes R
# and a resource apk with Debian's aapt from the app's and the AARs' res, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes/com/android/tools
res=
pkgs=net.lorrerex.plant
for f in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $f .aar)
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    # aapt 10 reads neither <id name="x"/> nor android:lStar
    find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages $pkgs \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=net.lorrerex.plant\n' \
  "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
