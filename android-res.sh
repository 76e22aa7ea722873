#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied (their classes for javac and
# Robolectric, their resources for aapt), makes R with Debian's aapt and tells Robolectric where
# the manifest and the resource table are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for scope in main test; do
	out="$T/classes"
	[ "$scope" = test ] && out="$T/test-classes"
	for aar in "$T/aars-$scope"/*.aar; do
		[ -f "$aar" ] || continue
		d="$T/aar/$(basename "$aar" .aar)"
		unzip -qo "$aar" -d "$d"
		for jar in "$d/classes.jar" "$d"/libs/*.jar; do
			if [ -f "$jar" ]; then
				unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
			fi
		done
		if [ "$scope" = main ]; then
			if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
			pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
		fi
	done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalvetro.catrecoder.pro
PROPS
