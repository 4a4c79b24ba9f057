#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs, makes R and the resource package with aapt,
# points Robolectric at it, and makes the stand-in server's certificate and trust store.
# Arguments: the target folder, the AARs' class path, the JDK's bin folder.
set -e
target=$1; aars=$2; jdk=$3
base=$(pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aars"

res_args=""; packages=""; n=0
for aar in $(echo "$aars" | tr ':' ' '); do
	n=$((n + 1))
	dir="$target/aars/$n-$(basename "$aar" .aar)"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && "$jdk/jar" xf "$aar")
	fi
	# Test-only AARs (androidx.test) go to the test classes and stay out of aapt.
	case "$aar" in
		*/androidx/test/*) out="$target/test-classes" ;;
		*) out="$target/classes"
		   [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
		   pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
		   [ -n "$pkg" ] && packages="$packages:$pkg" ;;
	esac
	for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$out" && "$jdk/jar" xf "$jar")
	done
	rm -rf "$out/META-INF"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res_args \
	-I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
	--extra-packages "${packages#:}" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.draravel.deviantart
PROPS

# The stand-in's self-signed certificate names every host of stubs/server/hosts.
standin="$target/standin"
if [ ! -f "$standin/truststore.p12" ]; then
	mkdir -p "$standin"
	san=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' "$base/stubs/server/hosts" | tr -s ' \t' '\n' | sed '/^$/d;s/^/dns:/' | paste -sd, -)
	"$jdk/keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
		-ext "SAN=$san" -keystore "$standin/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
	"$jdk/keytool" -exportcert -alias standin -keystore "$standin/server.p12" -storepass changeit -file "$standin/standin.cer"
	"$jdk/keytool" -importcert -noprompt -alias standin -file "$standin/standin.cer" \
		-keystore "$standin/truststore.p12" -storetype PKCS12 -storepass changeit
fi
