#!/usr/bin/env bash
# Called by exec-maven-plugin in process-classes:  native.sh <basedir> <build dir> <java.home>
# Builds the JNI stand-ins of stubs/native/ into <build dir>/native/lib<name>.so, with the JDK's
# JNI headers, for the machine it runs on (tests load them through java.library.path).
set -euo pipefail
base=$1; out=$2; jhome=$3
CC=${CC:-gcc}
src=$base/stubs/native; lib=$out/native
inc=$jhome/include
[ -f "$inc/jni.h" ] || inc=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include
[ -f "$inc/jni.h" ] || { echo "native.sh: jni.h not found (need a JDK, not a JRE)" >&2; exit 1; }
command -v "$CC" >/dev/null || { echo "native.sh: $CC not found (apt-get install gcc)" >&2; exit 1; }
mkdir -p "$lib"
cc() { # <library name> <sources and flags...>
  local name=$1; shift
  "$CC" -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -Wl,-soname,lib$name.so -o "$lib/lib$name.so" "$@"
}
cc AudioResampler "$src/AudioResampler.c"
cc SoftwareScaler "$src/SoftwareScaler.c"
cc GLFXParticleModifier "$src/GLFXParticleModifier.c"
cc FileObserver "$src/FileObserver.c"
cc CLMP4Reindex "$src/CLMP4Reindex.c"
cc com_torletro_MP4Reindex_MP4ReindexAPI "$src/com_torletro_MP4Reindex_MP4ReindexAPI.c" \
  -L"$lib" -lCLMP4Reindex -Wl,-rpath,'$ORIGIN'
