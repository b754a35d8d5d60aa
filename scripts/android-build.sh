#!/usr/bin/env bash
# Maven's generate-sources step: installs the npm packages when they are missing, unpacks the
# AndroidX and Cordova AARs (classes into target/classes, test AARs into target/test-classes), links
# the app's, Capacitor's and the AARs' res with Debian's aapt into target/resources.apk (and R for
# the library packages), and gathers the assets.
# Arguments: Capacitor's src/main folder, the JDK, the update feed URL.
set -euo pipefail
capacitor=$1 jdk=$2 update_url=${3:-}
# Capacitor's sources, the cppjieba headers and the jieba dictionary come from the npm packages in
# package.json; only their files are needed, so their install scripts are not run.
npm ls --depth=0 >/dev/null 2>&1 || npm ci --ignore-scripts --no-audit --no-fund
target=target
rm -rf "$target/aar/x" "$target/res" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/res" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

unpack() { # aar, classes folder
  local dir=$target/aar/x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
  true
}
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes"; done

sources=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar) dir=$target/aar/x/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # Debian's aapt is v1 on API 29: it knows neither lStar, aapt2's <id name=.../> nor API 30+ folders.
  cp -r "$dir/res" "$target/res/$name"
  find "$target/res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$target/res/$name" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  sources+=(-S "$target/res/$name")
done

# The update feed's URL, a build setting (-Dsolvara.updateUrl=...).
mkdir -p "$target/res/app/values"
url=$(printf '%s' "$update_url" | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e "s/'/\\\\'/g")
printf '<resources><string name="solvara_update_url" translatable="false">%s</string></resources>\n' "$url" \
  > "$target/res/app/values/update.xml"
sources=(-S "$target/res/app" "${sources[@]}")

cp -r "$capacitor/assets/." "$target/assets/"
cp -r src/main/assets/. "$target/assets/"
# LocalSearch's jieba dictionary, from the npm package nodejieba (never committed).
jieba=node_modules/nodejieba/submodules/cppjieba
mkdir -p "$target/assets/dict"
cp "$jieba"/dict/{jieba.dict,user.dict,hmm_model,idf,stop_words}.utf8 "$target/assets/dict/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" -A "$target/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -m -J "$target/generated-sources/r" -F "$target/resources.apk"

mkdir -p "$target/native"
jni=(-shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux")
gcc "${jni[@]}" stubs/native/stubos.c -o "$target/native/libstubos.so"
g++ -std=c++17 "${jni[@]}" -I"$jieba/include" -I"$jieba/deps/limonp/include" src/main/cpp/hamstersearch.cpp \
  -lsqlite3 -o "$target/native/libhamstersearch.so"

# The tests serve the update feed over https with this certificate, which their JVM trusts (the
# pom's surefire settings name both stores).
if [ ! -f "$target/feed-trust.p12" ]; then
  keytool=("$jdk/bin/keytool" -storepass solvara -storetype PKCS12)
  "${keytool[@]}" -genkeypair -alias feed -keyalg EC -dname CN=localhost -ext SAN=dns:localhost -validity 3650 \
    -keystore "$target/feed.p12" 2>/dev/null
  "${keytool[@]}" -exportcert -alias feed -keystore "$target/feed.p12" -file "$target/feed.cer" 2>/dev/null
  "${keytool[@]}" -importcert -noprompt -alias feed -file "$target/feed.cer" -keystore "$target/feed-trust.p12" 2>/dev/null
fi
