# Run by Maven (generate-sources), after the AARs are copied to target/aar: puts their classes where
# kotlinc, javac and surefire see them, and has Debian's aapt make R and the compiled resources
# from the app's manifest and res/ and each library's res/.
set -e
cd target
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes generated-sources/r test-classes/com/android/tools
packages=""
res=""
for aar in aar/*.aar; do
  x=aar-x/$(basename "$aar" .aar)
  unzip -qq -o "$aar" -d "$x" classes.jar 'libs/*' 'res/*' AndroidManifest.xml >/dev/null 2>&1 || true
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d classes
  done
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"
  if [ -d "$x/res" ]; then
    # aapt knows neither <id name=…/> nor android:lStar (API 31).
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res="$res -S $x/res"
  fi
done
# The splash library's refs.xml aliases layout/launch_screen to itself, hiding the app's own.
splash=aar-x/react-native-splash-screen
mkdir -p $splash/res
cp -r ../node_modules/react-native-splash-screen/android/src/main/res/. $splash/res
rm $splash/res/values/refs.xml
aapt package -f -m --auto-add-overlay --extra-packages "org.devio.rn.splashscreen$packages" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -S $splash/res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.selrilia.hitmaghreb
EOF
