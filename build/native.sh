#!/usr/bin/env bash
# Builds the JNI stand-ins in stubs/native into target/native (java.library.path of tests and the start).
set -euo pipefail
base=$(cd "$1" && pwd); mkdir -p "$base/target/native"
