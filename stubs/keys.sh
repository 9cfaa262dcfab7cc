#!/usr/bin/env bash
# Generates the keys of the SSO server stand-in and of the library's client into the folder given
# (default target/keys), unless they are there already. Every store's password is "changeit".
#   root.p12        the root CA            root.pem        the root (the library's trusted root)
#   signer.p12      the token signer       server.p12      TLS for localhost and 127.0.0.1
#   client.p12      the library's client key store (alias "client")
#   truststore.p12  the root, for both sides' trust
#   other.pem       a self-signed signer that the root did not issue, for the tests
set -euo pipefail
dir=${1:-target/keys}
[ -f "$dir/other.pem" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir" && cd "$dir"
kt() { keytool "$@" -storetype PKCS12 -storepass changeit -keyalg RSA -keysize 2048 -validity 3650 2>/dev/null; }
kt -genkeypair -alias root -dname "CN=CamDigiKey Stand-in Root,O=Stand-in" -ext bc:c -keystore root.p12
keytool -exportcert -rfc -alias root -keystore root.p12 -storepass changeit > root.pem
issue() { # alias, subject, extension arguments
  kt -genkeypair -alias "$1" -dname "$2" -keystore "$1.p12"
  keytool -importcert -noprompt -alias root -file root.pem -keystore "$1.p12" -storepass changeit
  keytool -certreq -alias "$1" -keystore "$1.p12" -storepass changeit \
    | keytool -gencert -rfc -alias root -keystore root.p12 -storepass changeit -validity 3650 "${@:3}" > "$1.pem"
  keytool -importcert -noprompt -alias "$1" -file "$1.pem" -keystore "$1.p12" -storepass changeit
}
issue signer "CN=CamDigiKey Stand-in Token Signer,O=Stand-in"
issue server "CN=localhost,O=Stand-in" -ext san=dns:localhost,ip:127.0.0.1
issue client "CN=app.example.kh,O=Stand-in Client"
keytool -importcert -noprompt -alias root -file root.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
kt -genkeypair -alias other -dname "CN=Other Signer" -keystore other.p12
keytool -exportcert -rfc -alias other -keystore other.p12 -storepass changeit > other.pem
