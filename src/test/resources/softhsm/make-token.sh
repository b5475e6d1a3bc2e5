#!/bin/sh
# Creates a SoftHSM2 token for PKCS#11 tests: label "test", user PIN 1234, SO PIN 5678, with an
# RSA-2048 key and its self-signed certificate, both labelled "signer" with CKA_ID 01.
# Needs softhsm2, opensc (pkcs11-tool) and openssl. Usage: make-token.sh TARGET_DIR
# Prints the SOFTHSM2_CONF path to export before using /usr/lib/softhsm/libsofthsm2.so.
set -e
[ -n "$1" ] || { echo "usage: $0 TARGET_DIR" >&2; exit 2; }
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
MODULE=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
{
  softhsm2-util --init-token --free --label test --so-pin 5678 --pin 1234
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$DIR/key.pem" -out "$DIR/cert.pem" -days 30 \
    -subj "/CN=Test Signer/O=Test"
  openssl pkcs8 -topk8 -nocrypt -in "$DIR/key.pem" -out "$DIR/key.pk8"
  openssl x509 -in "$DIR/cert.pem" -outform DER -out "$DIR/cert.der"
  softhsm2-util --import "$DIR/key.pk8" --token test --label signer --id 01 --pin 1234
  pkcs11-tool --module "$MODULE" --token-label test --login --pin 1234 \
    --write-object "$DIR/cert.der" --type cert --id 01 --label signer
} >"$DIR/make-token.log" 2>&1 || { cat "$DIR/make-token.log" >&2; exit 1; }
echo "$SOFTHSM2_CONF"
