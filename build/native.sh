#!/usr/bin/env bash
# Builds the JNI stand-ins in stubs/native into target/native (java.library.path of tests and the start).
#   build/native.sh <basedir>
# libimito_mpq.so: stubs/native/imito_mpq.c with Debian's StormLib (libstorm-dev) and the portable
#   BLAKE3 C sources of Debian's librust-blake3-dev, compiled from the Debian path, SIMD paths off.
# libcaltania.so:  stubs/native/caltania.c, the device stand-in.
set -euo pipefail
base=$(cd "$1" && pwd); mkdir -p "$base/target/native"
out=$base/target/native; src=$base/stubs/native
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jni=(-I"$jdk/include" -I"$jdk/include/linux")
blake3=$(dpkg -L librust-blake3-dev | grep '/c/blake3\.h$' | head -1 || true)
if [ -z "$blake3" ]; then echo "native.sh: librust-blake3-dev is not installed" >&2; exit 1; fi
blake3=$(dirname "$blake3")
flags=(-O2 -fPIC -shared -Wall -Wl,--no-undefined)
gcc "${flags[@]}" "${jni[@]}" -I"$blake3" \
  -DBLAKE3_NO_SSE2 -DBLAKE3_NO_SSE41 -DBLAKE3_NO_AVX2 -DBLAKE3_NO_AVX512 -DBLAKE3_USE_NEON=0 \
  -o "$out/libimito_mpq.so" "$src/imito_mpq.c" \
  "$blake3/blake3.c" "$blake3/blake3_dispatch.c" "$blake3/blake3_portable.c" -lstorm
gcc "${flags[@]}" "${jni[@]}" -o "$out/libcaltania.so" "$src/caltania.c"
