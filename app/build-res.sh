#!/bin/bash
# Links the app's and the libraries' resources and assets with aapt; writes R classes and the resource apk.
set -e
T=target; L=../android-libs/target/aar; M=../src/main
mkdir -p $T/generated-sources/r $T/res-lib
S=(); P=()
for d in $L/*/; do
  n=$(basename $d)
  if [ -d $d/res ]; then
    rm -rf $T/res-lib/$n; cp -r $d/res $T/res-lib/$n
    for f in $(find $T/res-lib/$n -path "*/values*/*.xml"); do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' $f
    done
    grep -rl '"@id/' $T/res-lib/$n/layout* 2>/dev/null | xargs -r sed -i 's#"@id/#"@+id/#g'
    S+=(-S $T/res-lib/$n)
    P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M $M/AndroidManifest.xml -S $M/res "${S[@]}" -A $M/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$(cd $M && pwd)/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mitador.spectre.companion
EOP
