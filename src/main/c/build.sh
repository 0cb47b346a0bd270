#!/bin/sh
# Builds librwopus.so (JNI glue for OpusAudioEncoder) against the system libopus.
# Usage: build.sh OUTPUT_DIR      (needs gcc, a JDK and libopus-dev)
set -eu

if [ $# -ne 1 ] || [ -z "$1" ]; then
    echo "usage: $0 OUTPUT_DIR" >&2
    exit 2
fi
mkdir -p "$1"
OUT=$(cd "$1" && pwd)
SRC_DIR=$(cd "$(dirname "$0")" && pwd)

if [ -z "${JAVA_HOME:-}" ]; then
    JAVAC=$(command -v javac) || { echo "javac not found; set JAVA_HOME" >&2; exit 1; }
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$JAVAC")")")
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "jni.h not found under $JAVA_HOME/include; set JAVA_HOME to a JDK" >&2
    exit 1
fi

set -x
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/librwopus.so" "$SRC_DIR/rwopus.c" -lopus
