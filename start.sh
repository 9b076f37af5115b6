#!/usr/bin/env bash
# Builds the client and opens it in the MicroEmulator phone window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
cat > target/mail.jad <<JAD
MIDlet-1: Mail,,main.CYahooMailClient
MIDlet-Name: Mail
MIDlet-Vendor: app.mail
MIDlet-Version: 1.0
Mail-Server: http://localhost:8025/
JAD
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --propertiesjad target/mail.jad --impl org.microemu.cldc.file.FileSystem main.CYahooMailClient
