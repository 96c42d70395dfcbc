#!/usr/bin/env bash
# Run by the Maven build (antrun, generate-sources) with its build folder (target): unpacks the
# AARs that Maven copied to target/aars (their classes into target/classes, their res beside
# them), then aapt makes the R classes and target/resources.ap_ (manifest, res, assets), which
# Robolectric reads through com/android/tools/test_config.properties.
set -e
t=${1:-target}
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=
for a in $t/aars/*.aar; do
  n=$(basename $a .aar)
  rm -rf $t/aar/$n && mkdir -p $t/aar/$n
  unzip -qo $a classes.jar 'res/*' -d $t/aar/$n 2>/dev/null || true
  [ -f $t/aar/$n/classes.jar ] && unzip -qo $t/aar/$n/classes.jar -x 'META-INF/*' -d $t/classes
  [ -d $t/aar/$n/res ] && res="$res -S $t/aar/$n/res"
done
aapt package -f -m --auto-add-overlay -0 wav -0 ogg -0 mp3 \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.customview:android.support.drawerlayout:android.support.loader:android.support.v7.viewpager:android.support.coordinatorlayout \
  -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
