#!/bin/sh
# Stand-in for the backend's key material, written for this project: makes this project's OWN TEST
# keys for the stand-in server (stubs/). Nothing here belongs to the real service. Re-run only to
# replace all keys; then copy the printed values into src/main/java/com/eldetor/app/BuildConfig.java.
set -e
cd "$(dirname "$0")"
rm -f *.pem *.p12 *.srl *.csr *.b64
# private CA (its root goes into BuildConfig.PRIVATE_CA_ROOTS_PEM and the test trust store)
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 3650 \
  -subj "/CN=Stand-in Test Root CA (project test key)" -keyout ca-key.pem -out ca.pem \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
# server certificate for the stand-in's host names
openssl req -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -subj "/CN=api.standin.test" \
  -keyout server-key.pem -out server.csr
printf 'subjectAltName=DNS:localhost,DNS:api.standin.test,DNS:media.standin.test,DNS:doh.standin.test,IP:127.0.0.1,IP:::1\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' > ext.cnf
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 3000 -extfile ext.cnf -out server.pem
rm -f server.csr ext.cnf ca.srl
openssl pkcs12 -export -inkey server-key.pem -in server.pem -certfile ca.pem -name standin -passout pass:standin -out server.p12
# JVM trust store with the stand-in's CA only (for the launcher and tests)
keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass standin
# discovery signing key (Ed25519) and trust key (RSA 2048, signs envelopes, unwraps session keys)
openssl genpkey -algorithm ed25519 -out discovery-ed25519-key.pem
openssl genpkey -algorithm rsa -pkeyopt rsa_keygen_bits:2048 -out trust-rsa-key.pem
# update package signer (RSA 2048; signs stubs/update/package.apk, made by ../make-update-package.sh; the launcher
# and the tests report its certificate as the installed app's signer)
keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Stand-in update signer (project test key)" \
  -keystore update-signer.p12 -storetype PKCS12 -storepass standin -keypass standin
echo "DISCOVERY_ED25519_KEY=$(openssl pkey -in discovery-ed25519-key.pem -pubout -outform DER | tail -c 32 | base64 -w0)"
echo "TRUST_KEY=$(openssl pkey -in trust-rsa-key.pem -pubout -outform DER | base64 -w0)"
echo "PRIVATE_CA_ROOTS_PEM=$(base64 -w0 < ca.pem)"
