#!/usr/bin/env bash
# Stand-in host (stubs/): makes the demo domain's keystores with keytool when they are absent, in
# the current directory (the domain's): an identity store with one key pair, and a trust store
# with two certificates (that key pair's and a CA's).
set -euo pipefail
mkdir -p keystores
if [ ! -f keystores/identity.p12 ]; then
  keytool -genkeypair -keystore keystores/identity.p12 -storetype PKCS12 -storepass identitypass \
    -alias demoidentity -keyalg RSA -keysize 2048 -validity 365 -dname "CN=127.0.0.1, O=Demo"
fi
if [ ! -f keystores/trust.p12 ]; then
  keytool -exportcert -keystore keystores/identity.p12 -storepass identitypass -alias demoidentity \
    -file keystores/demoidentity.cer
  keytool -genkeypair -keystore keystores/ca.p12 -storetype PKCS12 -storepass capass \
    -alias democa -keyalg RSA -keysize 2048 -validity 730 -dname "CN=Demo CA, O=Demo" -ext bc:c
  keytool -exportcert -keystore keystores/ca.p12 -storepass capass -alias democa -file keystores/democa.cer
  for cert in demoidentity democa; do
    keytool -importcert -noprompt -keystore keystores/trust.p12 -storetype PKCS12 -storepass trustpass \
      -alias "$cert" -file "keystores/$cert.cer"
  done
fi
