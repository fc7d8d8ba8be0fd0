#!/bin/sh
# Starts the stand-in server (stubs/server.py) in the background with its own certificate, and
# leaves in stubs/out what the JVM needs: trust.p12 (password stand-in), beside stubs/hosts, which
# points both names at this machine. Prints the server's pid.
set -e
cd "$(dirname "$0")"
mkdir -p out
if [ ! -f out/trust.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.licensing.example \
        -addext subjectAltName=DNS:api.licensing.example,DNS:ipapi.co \
        -keyout out/key.pem -out out/cert.pem 2>/dev/null
    keytool -importcert -noprompt -alias stand-in -file out/cert.pem -keystore out/trust.p12 \
        -storetype PKCS12 -storepass stand-in >/dev/null 2>&1
fi
python3 server.py out/cert.pem out/key.pem places.txt >out/server.log 2>&1 &
echo $!
