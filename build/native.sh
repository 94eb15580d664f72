#!/usr/bin/env bash
# Build step (compile): builds the native download library libapdl.so from src/main/c with gcc
# (JNI, libcurl, pthreads) into target/native, where java.library.path points.
# Usage: native.sh <target dir> <java home>
set -euo pipefail
target="$1"; jhome="$2"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" src/main/c/*.c \
  -o "$target/native/libapdl.so" -lcurl -lpthread
