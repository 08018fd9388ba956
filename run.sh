#!/usr/bin/env bash
# Starts a MIDlet of this project in MicroEmulator's Swing window (needs a display: DISPLAY or xvfb-run).
#   ./run.sh          河马读书, com.seltalix.midlet.ReaderMidlet
#   ./run.sh main     the download test screen, unnamed.MainMidlet
# The emulator home is target/emu-home (RMS and the file roots; delete it to start afresh); a 240x320 screen, the size the code lays
# out for (text width BookShelf.textWidth = 225), with the platform name the default device would give;
# the JAD gives getAppProperty its values.
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-reader}" in
  main) midlet=unnamed.MainMidlet ;;
  *) midlet=com.seltalix.midlet.ReaderMidlet ;;
esac
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.includeScope=provided -Dmdep.outputFile=target/cp.txt
home=target/emu-home
mkdir -p "$home/.microemulator/filesystem/c" "$home/.microemulator/filesystem/e" "$home/.microemulator/filesystem/root1"
exec java -Duser.home="$home" -Dmicroedition.platform=MicroEmulator-2.0 -cp "target/test-classes:$(cat target/cp.txt)" org.microemu.app.Main --quit --resizableDevice 240 320 \
  --impl org.microemu.cldc.file.FileSystem --appclasspath target/classes \
  "$midlet" --propertiesjad hippo-reader.jad
