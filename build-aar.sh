#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks each AAR that the dependency plugin copied to target/aar,
# puts its classes on the class path (androidx.test's on the tests' alone), and has Debian's aapt
# generate R for the app and each library package and pack the resources that Robolectric loads.
set -eu
mkdir -p target/classes target/test-classes target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  if [[ $aar == *monitor.aar ]]; then
    unzip -qo "$dir/classes.jar" -d target/test-classes
    continue
  fi
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/radio.ap_
