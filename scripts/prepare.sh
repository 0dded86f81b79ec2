#!/usr/bin/env bash
# Run by pom.xml before compiling: Capacitor from npm, the Android libraries' classes onto the class
# path, aapt's resource APK and R classes, the speech engine stand-in, and the file that tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
T=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main

# The classes of each library: AARs' classes.jar and libs/*.jar, and plain jars.
unpack() {
  mkdir -p "$2"
  for f in "$1"/*; do
    n=$(basename "$f")
    case "$f" in
      *.aar)
        d=$T/aar/$(basename "$1")/${n%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d "$2"
        done ;;
      *.jar) unzip -qo "$f" -d "$2" ;;
    esac
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
unpack $T/libs/main $T/classes
unpack $T/libs/test $T/test-libs

# Resources: the app's first, then Capacitor's and the libraries'; an R class for each package.
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for d in $T/aar/main/*/; do
  if [ -d "$d/res" ]; then
    # aapt v1 predates <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case ":$pkgs:" in *":$p:"*) ;; *) [ -n "$p" ] && pkgs+=":$p" ;; esac
done
# Debian's framework-res.apk (API 29) lacks android:lStar, which androidx.core's resources use; the
# framework resources of android-all 14 have it.
mkdir -p $T/framework
unzip -qo $T/libs/framework/*.jar resources.arsc AndroidManifest.xml -d $T/framework
rm -rf $T/assets $T/generated-sources/r && mkdir -p $T/assets $T/generated-sources/r
cp -r src/main/assets/. "$CAP/assets/." $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets -J $T/generated-sources/r \
  --extra-packages "$pkgs" -I $T/framework -F $T/app.ap_
# The app's own R is src/main/java/com/zallezo/meams/field/R.java; public.xml keeps its ids.
rm $T/generated-sources/r/com/zallezo/meams/field/R.java

# The speech engine stand-in (stubs/native), where System.loadLibrary looks in tests and the start.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/meamsstt.c -o $T/native/libmeamsstt.so -lm

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/app.ap_
android_custom_package=com.zallezo.meams.field
CFG
