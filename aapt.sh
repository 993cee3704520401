# Unpacks the support-library AARs onto the class path and makes R (and target/resources.ap_) with Debian's aapt.
set -e
S=""; P=""
for a in target/aar-files/*.aar; do
  d=target/aars/$(basename $a .aar); mkdir -p $d; (cd $d && unzip -q -o ../../../$a)
  unzip -q -o $d/classes.jar -d target/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then
    S="$S -S $d/res"
    P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J target/generated-sources/r --extra-packages ${P#:} -F target/resources.ap_
