#!/bin/bash
# Build step that Maven runs at generate-sources: unpacks the AARs that the dependency plugin
# copied to target/aar (their classes go to target/classes, their res/ to aapt), generates the
# R classes and the resource package with Debian's aapt, writes the test config through which
# Robolectric finds the manifest, resources and assets, and builds the ns-streamer JNI library
# (with the audio-device stand-in of stubs/jni) into target/jni.
set -e
cd "$(dirname "$0")"
ROOT=$PWD
T=target
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PKGS=com.ns.sip:com.ns.android.streamer:com.ns.android.logger
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  --extra-packages "$PKGS" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$ROOT/$T/resources.ap_
android_merged_assets=$ROOT/src/main/assets
CONF
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/jni
gcc -O2 -fPIC -shared -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -Istubs/jni \
  src/main/jni/*.c stubs/jni/*.c -lopus -lspeex -lpthread -lm -o $T/jni/libns-streamer.so
