#!/usr/bin/env bash
# Makes the backend stand-in's self-signed key (once) for every HTTPS host the app names.
#   $1 = keystore path (PKCS12, password changeit); the tests also trust it.
set -euo pipefail
[ -f "$1" ] && exit 0
mkdir -p "$(dirname "$1")"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=service.example" -ext "SAN=dns:service.example,dns:content-service.example,dns:content-host.example,dns:content-api.example,dns:content.example,dns:arcontent.example,dns:app-backend.example,dns:iiyh-api.example,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$1" -storepass changeit -keypass changeit
