#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), and makes the R classes (target/r) and the resource apk that Robolectric
# loads (target/resources.ap_) with Debian's aapt.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf r assets && mkdir -p r assets classes
res=(-S ../src/main/res -S ../$capacitor/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name=...> in values nor android:lStar (added after Android 10).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r ../src/main/assets/. ../$capacitor/assets/. assets/
aapt package -f -m --auto-add-overlay -J r -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A assets \
    -F resources.ap_ --extra-packages "$packages"
# AppCompat reads the dropped attribute's index: it takes that of the lStar kept beside it.
find r -name R.java -exec sed -i -E \
    's/^( *public static (final )?int ColorStateListItem_)lStar *= *([0-9]+);/&\n\1android_lStar=\3;/' {} +
