#!/usr/bin/env bash
# Stand-in for the vendor's update server. It builds a stand-in install of the routing program,
# zips it, signs the zip with the stand-in key (signing-key.pem) through the project's own
# PKCS7GeneratorTool, adds the jar of the stand-in main class with a listing for Bootstrap, and
# serves it all with the JDK's jwebserver on 127.0.0.1.
# Usage: stubs/update-server/serve.sh PORT   (after mvn package, with JAVA_HOME at a JDK 21+)
set -euo pipefail
port=${1:?usage: serve.sh PORT}
bin=${JAVA_HOME:?set JAVA_HOME to a JDK 21 or newer}/bin
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
www=$root/target/update-server
rm -rf "$www"
mkdir -p "$www/melnobex-routing" "$www/classes"
cd "$www"

printf '#!/bin/sh\necho "stand-in for the routing program: it only says that it is the stand-in"\n' > melnobex-routing/melnobex-routing-linux.sh
"$bin/jar" --create --no-manifest --file melnobex-routing-linux.zip melnobex-routing
"$bin/java" -cp "$root/target/lib/*" com.melnobex.bootstrap.PKCS7GeneratorTool "$here/signing-key.pem" null \
    "$root/src/main/resources/certificates/melnobex-20260901-20991231.crt" melnobex-routing-linux.zip melnobex-routing-linux.p7s

"$bin/javac" -d classes "$root/stubs/riro/com/melnobex/rinkairouting/MelnobexRouting.java"
"$bin/jar" --create --file melnobex-routing.jar -C classes .
echo "stand-in data file for Bootstrap" > routing-data.txt
printf 'melnobex-routing.jar\nrouting-data.txt\n' > listing.txt
rm -rf melnobex-routing classes

exec "$bin/jwebserver" -b 127.0.0.1 -p "$port" -d "$www"
