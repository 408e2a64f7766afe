#!/usr/bin/env bash
# Stands in for the signer's smart card and the PKI behind it (the CA that issues the citizen's signing
# certificate, the timestamp authority's and the OCSP responder's certificates). Issues, from the stand-in CA
# committed beside this script (ca/ca.pem, ca/ca.p12, password changeit), with the JDK's keytool:
#   OUTDIR/signer.p12, OUTDIR/tsa.p12, OUTDIR/ocsp.p12 (password changeit, each key with its chain to the CA),
# and puts the signer's key and certificate on a SoftHSM2 token (label belvadex, user PIN 1234), the card's
# stand-in, with its config in OUTDIR/softhsm2.conf (use it with SOFTHSM2_CONF=OUTDIR/softhsm2.conf).
# Does nothing when OUTDIR already holds them (delete OUTDIR to make them anew).
# Usage: make-pki.sh OUTDIR
set -euo pipefail
out=$(mkdir -p "${1:?usage: make-pki.sh OUTDIR}" && cd "$1" && pwd)
if [ -f "$out/signer.p12" ] && [ -f "$out/softhsm2.conf" ]; then echo "PKI and token already in $out"; exit 0; fi
trap 'rm -f "$out/softhsm2.conf"' ERR
ca=$(cd "$(dirname "$0")/ca" && pwd)
lib=${SOFTHSM2_LIB:-/usr/lib/softhsm/libsofthsm2.so}
pw=changeit

# issue NAME DNAME EXT... : key pair in OUTDIR/NAME.p12, certificate signed by the CA, chain imported
issue() {
  local name=$1 dname=$2; shift 2
  local ks=$out/$name.p12 exts=()
  for e in "$@"; do exts+=(-ext "$e"); done
  rm -f "$ks"
  keytool -genkeypair -alias "$name" -keyalg RSA -keysize 2048 -dname "$dname" -storetype PKCS12 \
    -keystore "$ks" -storepass $pw -keypass $pw
  keytool -certreq -alias "$name" -keystore "$ks" -storepass $pw -file "$out/$name.csr"
  keytool -gencert -alias ca -keystore "$ca/ca.p12" -storepass $pw -validity 3650 -rfc \
    -infile "$out/$name.csr" -outfile "$out/$name.pem" "${exts[@]}"
  keytool -importcert -noprompt -alias ca -file "$ca/ca.pem" -keystore "$ks" -storepass $pw
  keytool -importcert -alias "$name" -file "$out/$name.pem" -keystore "$ks" -storepass $pw
  rm -f "$out/$name.csr"
}

issue signer "CN=Juan Espanol Espanol, SERIALNUMBER=12345678Z, O=Belvadex Demo, C=ES" \
  ku:c=digitalSignature,nonRepudiation
issue tsa "CN=Belvadex Demo TSA, O=Belvadex Demo PKI, C=ES" ku:c=digitalSignature eku:c=timeStamping
issue ocsp "CN=Belvadex Demo OCSP Responder, O=Belvadex Demo PKI, C=ES" ku:c=digitalSignature eku=OCSPSigning

# the token: SoftHSM2 config, a fresh token, the signer's key and certificate stored through SunPKCS11
rm -rf "$out/tokens" && mkdir -p "$out/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$out/tokens" \
  > "$out/softhsm2.conf"
export SOFTHSM2_CONF=$out/softhsm2.conf
softhsm2-util --init-token --free --label belvadex --pin 1234 --so-pin 12345678 >/dev/null
printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$lib" > "$out/pkcs11.cfg"
keytool -importkeystore -noprompt -srckeystore "$out/signer.p12" -srcstoretype PKCS12 -srcstorepass $pw \
  -srcalias signer -destalias signer -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
  -addprovider SunPKCS11 -providerarg "$out/pkcs11.cfg"
echo "PKI and token made in $out (SOFTHSM2_CONF=$out/softhsm2.conf)"
