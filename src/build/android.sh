#!/bin/sh
# Android build steps that Maven has no plugin for, run in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied (classes onto the class path),
# turns the aidl files into Java, and links the resources with Debian's aapt into R.java
# and target/resources.ap_, which Robolectric loads through test_config.properties.
set -e
T=target
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $GEN
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
	dir=$T/aar-unpacked/$(basename "$aar" .aar)
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
	[ -d "$dir/res" ] && RES="$RES -S $dir/res"
	if [ -s "$dir/R.txt" ]; then
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
	fi
done
for aar in $T/aar-test/*.aar; do
	unzip -q -o -p "$aar" classes.jar > $T/aar-test.jar
	unzip -q -o $T/aar-test.jar -d $T/test-classes
done
find src/main/aidl -name 'I*.aidl' -exec aidl -Isrc/main/aidl -o$GEN {} \;
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
	-I /usr/share/android-framework-res/framework-res.apk -J $GEN \
	--extra-packages "${PKGS#:}" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=jp.co.belvivo.aqua
PROPS
