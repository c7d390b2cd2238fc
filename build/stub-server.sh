#!/usr/bin/env bash
# Settings for the stand-in server (stubs/server, phase generate-test-resources):
#   build/stub-server.sh <basedir> [address]
# writes target/stub-server/
#   hosts            jdk.net.hosts.file: every host name the app contacts -> <address>
#   keystore.p12     the stand-in's key and certificate (SANs for all those hosts)
#   truststore.p12   that certificate alone, for javax.net.ssl.trustStore
# Password of both stores: stubserver. The key is made once and again only when the host list
# changes; the hosts file is rewritten on every run, so -Dstub.address=127.0.0.5 takes effect.
set -euo pipefail
base=$(cd "$1" && pwd); address=${2:-127.0.0.1}
out=$base/target/stub-server; mkdir -p "$out/files"
# Hosts named in src/main/java, plus placeholders: reports.example (report service),
# updates.example (app release feed), zip.example (a user's ZIP link).
hosts="dl.octowow.st triumvirate-wow.com patch.grimfallwow.com patchr2.grimfallwow.com
baseclient-r2.grimfallwow.com rebuffed.gamefreedom.org updates.project-epoch.org
launcher-api.coa-development.org auth.example reports.example updates.example zip.example"
hosts=$(echo $hosts)
if ! [[ $address =~ ^127\.[0-9]+\.[0-9]+\.[0-9]+$ ]]; then
  echo "stub.address must be a loopback IPv4 address, got: $address" >&2; exit 1
fi
{ echo "127.0.0.1 localhost"; echo "$address $hosts"; } > "$out/hosts"
if [ ! -f "$out/keystore.p12" ] || [ "$(cat "$out/hosts.list" 2>/dev/null)" != "$hosts" ]; then
  rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/stub.crt"
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done); san=${san%,}
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=WoW Imito stand-in server" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$out/keystore.p12" -storepass stubserver -keypass stubserver -noprompt
  keytool -exportcert -rfc -alias stub -keystore "$out/keystore.p12" -storepass stubserver -file "$out/stub.crt"
  keytool -importcert -alias stub -file "$out/stub.crt" -storetype PKCS12 \
    -keystore "$out/truststore.p12" -storepass stubserver -noprompt
  echo "$hosts" > "$out/hosts.list"
fi
