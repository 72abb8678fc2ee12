#!/usr/bin/env bash
# Stand-ins for the bank's keystores: makes the JKS files in this folder with keytool.
# merchant.jks: the merchant's key pair (alias merchant, CN=merchant) and the gateway's certificate (alias paygate_cert)
# paygate.jks:  the gateway's key pair (alias paygate, CN=localhost, so a local HTTPS test server can present it)
# trust.jks:    the trust store, holding the gateway's certificate (alias paygate_cert)
# merchants.jks: two more merchant key pairs whose key passwords differ (merchant2: 654321, merchant3: 123456)
# All other store and key passwords are 123456.
set -e
cd "$(dirname "$0")"
rm -f merchant.jks paygate.jks trust.jks merchants.jks paygate.cer
gen() { keytool -genkeypair -storetype JKS -keystore "$1" -storepass 123456 -keypass "${4:-123456}" -alias "$2" \
	-dname "CN=$3, OU=Security, O=Melvitix, C=CN" -keyalg RSA -keysize 2048 -validity 36500; }
gen merchant.jks merchant merchant
gen paygate.jks paygate localhost
gen merchants.jks merchant2 merchant2 654321
gen merchants.jks merchant3 merchant3
keytool -exportcert -keystore paygate.jks -storepass 123456 -alias paygate -file paygate.cer
for store in merchant.jks trust.jks; do
	keytool -importcert -noprompt -storetype JKS -keystore "$store" -storepass 123456 -alias paygate_cert -file paygate.cer
done
rm -f paygate.cer
