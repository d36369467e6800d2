#!/bin/sh
# Build step that pom.xml runs after copying the AARs to target/aar: unpacks each AAR, puts its
# classes on the class path (target/classes), links src/main/res with every AAR's res/ through
# Debian's aapt into target/res.apk (the resources Robolectric loads) and compiles the libraries'
# R classes. The app's own R is src/main/java's R.java, its numbers kept by res/values/public.xml.
set -e
cd "$(dirname "$0")/target"
res="-S ../src/main/res"
pkgs=""
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # aapt v1 takes <item type="id"> where these AARs write <id>.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml 2>/dev/null || true
    res="$res -S $dir/res"
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf gen
mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "${pkgs#:}" -F res.apk
rm gen/com/eltalor/video/R.java
javac -nowarn -d classes $(find gen -name R.java)
