#!/usr/bin/env bash
# Starts a MIDlet of this project in MicroEmulator's Swing window (needs a display: DISPLAY or xvfb-run).
#   ./run.sh          河马读书, com.seltalix.midlet.ReaderMidlet
#   ./run.sh main     the download test screen, unnamed.MainMidlet
# A fresh emulator home under target/emu-home (RMS and file roots); the JAD gives getAppProperty its values.
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-reader}" in
  main) midlet=unnamed.MainMidlet ;;
  *) midlet=com.seltalix.midlet.ReaderMidlet ;;
esac
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.includeScope=provided -Dmdep.outputFile=target/cp.txt
home=target/emu-home
rm -rf "$home"
mkdir -p "$home/.microemulator/filesystem/c" "$home/.microemulator/filesystem/e" "$home/.microemulator/filesystem/root1"
exec java -Duser.home="$home" -cp "target/test-classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --appclasspath target/classes \
  "$midlet" --propertiesjad hippo-reader.jad
