#!/bin/bash
# Unpacks each AAR: its classes (and libs/*.jar, and the Kotlin module files that name its
# top-level functions) into this module's jar, its res/ and manifest beside it.
set -e
cd target
mkdir -p classes
for a in aar/*.aar; do
  n=$(basename $a .aar); d=aar/$n
  rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o ../$n.aar)
  [ -f $d/classes.jar ] && (cd classes && unzip -q -o ../$d/classes.jar -x 'META-INF/*' && unzip -q -o ../$d/classes.jar 'META-INF/*.kotlin_module' 2>/dev/null || true)
  for j in $d/libs/*.jar; do [ -f "$j" ] && (cd classes && unzip -q -o "../$j" -x 'META-INF/*'); done
done
exit 0
