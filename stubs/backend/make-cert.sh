# Makes the replacement backend's TLS key and certificate for every name in stubs/backend/hosts,
# in one PKCS12 file that is both the server's key store and the clients' trust store, and the
# hosts file the JVM resolves with: those names plus this machine's own name, all on 127.0.0.1.
set -e
out=${1:-target/backend.p12}
mkdir -p "$(dirname "$out")"
{ cat stubs/backend/hosts; echo "127.0.0.1 $(hostname)"; } > "$(dirname "$out")/hosts"
[ -f "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
san=$(awk '{printf "%sdns:%s", (NR>1?",":""), $2}' stubs/backend/hosts),ip:127.0.0.1
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cs30.net" \
  -ext "san=$san" -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias backend -keystore "$out" -storepass changeit -file "$out.cer" >/dev/null
keytool -importcert -noprompt -alias backend-ca -file "$out.cer" -keystore "$out" -storepass changeit >/dev/null
rm -f "$out.cer"
