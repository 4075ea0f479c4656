#!/bin/bash
# Starts the channel server built by "mvn -B package" from the repository root, with the
# com0com stand-in (stubs/com0com64, its modem lines built into target/ and preloaded) and gnu.io
# looking for the ports COM1 to COM40 here.
# gnu.io (nrjavaserial) leaks a file descriptor per listed name at each port scan and opens no
# port past descriptor 1022, so the list holds the first COM numbers only (pairs from COM16 on).
cd "$(dirname "$0")"
[ -e com0com64 ] || ln -sfn stubs/com0com64 com0com64
LD_PRELOAD=$PWD/target/libmodemlines.so exec java -Dgnu.io.rxtx.SerialPorts=$(seq -f COM%g -s : 1 40) -jar target/channelserver-1.0.jar
