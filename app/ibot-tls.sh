#!/bin/bash
# Makes the TLS key of the iBot replacement (stubs/ibot) for localhost and 127.0.0.1, and a trust
# store holding its certificate, which the tests and the start name in javax.net.ssl.trustStore:
# the app's HTTPS clients then trust the replacement with no change to the app.
set -e
D=target/ibot; rm -rf $D; mkdir -p $D
keytool -genkeypair -keystore $D/key.p12 -storetype PKCS12 -storepass changeit -alias ibot -keyalg RSA \
  -keysize 2048 -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -validity 3650
keytool -exportcert -keystore $D/key.p12 -storepass changeit -alias ibot -file $D/ibot.crt
keytool -importcert -noprompt -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit -alias ibot -file $D/ibot.crt
