#!/bin/bash
# Starts the channel server built by "mvn -B package" from the repository root, with the
# com0com stand-in (stubs/com0com64) and gnu.io looking for the ports COM1 to COM256 here.
cd "$(dirname "$0")"
[ -e com0com64 ] || ln -sfn stubs/com0com64 com0com64
exec java -Dgnu.io.rxtx.SerialPorts=$(seq -f COM%g -s : 1 256) -jar target/channelserver-1.0.jar
