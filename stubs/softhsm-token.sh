#!/bin/sh
# Stand-in for the smart card: a SoftHSM2 token (Debian packages softhsm2 and opensc) labelled
# "belvadex", user PIN 1234, holding the signer's key and certificate of the stand-in PKI
# (stubs/TestServices.java) under one CKA_ID with the CA's certificate beside them, a public data
# object TIES-PUB and a private one TIES-PRIV. TiesJava6 opens /usr/lib/opensc-pkcs11.so: when
# that path is absent it is linked to SoftHSM's module.
#
#   sh stubs/softhsm-token.sh <dir of the stand-in PKI>
set -e
dir=$1
module=/usr/lib/softhsm/libsofthsm2.so
softhsm2-util --delete-token --token belvadex >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label belvadex --so-pin 5678 --pin 1234 >/dev/null
p11() { pkcs11-tool --module $module --token-label belvadex --login --pin 1234 "$@" >/dev/null; }
p11 --write-object "$dir/signer.key.der" --type privkey --id 01 --label signer
p11 --write-object "$dir/signer.cer" --type cert --id 01 --label signer
p11 --write-object "$dir/ca.cer" --type cert --id 02 --label ca
printf 'TIES public object' > "$dir/ties-pub.txt"
printf 'TIES private object' > "$dir/ties-priv.txt"
p11 --write-object "$dir/ties-pub.txt" --type data --label TIES-PUB
p11 --write-object "$dir/ties-priv.txt" --type data --label TIES-PRIV --private
[ -e /usr/lib/opensc-pkcs11.so ] || ln -s $module /usr/lib/opensc-pkcs11.so
echo "token belvadex ready"
