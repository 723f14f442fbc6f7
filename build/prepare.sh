#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts the compile AARs' classes on the
# class path, builds R and the resource apk with aapt, and makes the replacement server's
# certificate, trust store and hosts file for the tests and the start.
set -e
T=target
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$T/aar/$name" && mkdir -p "$T/aar/$name"
  unzip -q -o "$aar" -d "$T/aar/$name"
done
mkdir -p "$T/classes" "$T/generated-sources/r"
for name in actionbarsherlock support-v4; do
  for jar in "$T/aar/$name/classes.jar" "$T"/aar/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$T/aar/actionbarsherlock/res" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.actionbarsherlock:com.galroria.droidicious.free \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
if [ ! -f "$T/truststore.p12" ]; then
  keytool -genkeypair -keystore "$T/server.p12" -storetype PKCS12 -storepass droidicious \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:api.del.icio.us,dns:api.pinboard.in,dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore "$T/server.p12" -storepass droidicious -alias server -file "$T/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/truststore.p12" -storetype PKCS12 -storepass droidicious \
    -alias server -file "$T/server.crt" 2>/dev/null
fi
printf '127.0.0.1 localhost api.del.icio.us api.pinboard.in\n::1 localhost\n' > "$T/hosts"
