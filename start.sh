#!/usr/bin/env bash
# Starts the stub mail server (stubs/) on port 8025, then opens the client in the MicroEmulator
# phone window with its Mail-Server setting pointing at it.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
java stubs/mailserver/MailServer.java 8025 stubs/mailbox.json &
SERVER=$!
trap 'kill $SERVER' EXIT
# The client signs in with a saved sign-in as it starts, so the server must be listening first.
for i in $(seq 150); do (echo > /dev/tcp/localhost/8025) 2>/dev/null && break; sleep 0.2; done
cat > target/mail.jad <<JAD
MIDlet-1: Mail,,main.CYahooMailClient
MIDlet-Name: Mail
MIDlet-Vendor: app.mail
MIDlet-Version: 1.0
Mail-Server: http://localhost:8025/
JAD
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --propertiesjad target/mail.jad --impl org.microemu.cldc.file.FileSystem main.CYahooMailClient
