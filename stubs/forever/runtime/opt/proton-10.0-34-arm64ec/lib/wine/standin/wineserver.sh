#!/bin/bash
# Stand-in for wineserver of the Forever runtime. bin/wineserver is a hashed native library of the
# app (an ARM64 ELF header and one line of shell, build/forever-assets.sh) that hands over to this
# script. The Wine session is the set of processes the wine stand-in recorded in
# tmp/forever-standin/pids: -k ends them, -w waits until none is left, as wineserver does.
PATH=/usr/bin:/bin
unset LD_PRELOAD
wine=$(cd "$(dirname "$0")/../../.." && pwd)
state=$(cd "$wine/../.." && pwd)/tmp/forever-standin
mkdir -p "$state/pids"
printf 'wineserver %s\n' "$*" >> "$state/wine.log"
alive() { # prints the recorded processes that still run, and forgets the others
    local file pid
    for file in "$state"/pids/*; do
        pid=${file##*/}
        [ -e "$file" ] || continue
        if [ -d "/proc/$pid" ] && [ "$(cut -d' ' -f3 "/proc/$pid/stat" 2>/dev/null)" != Z ]; then
            echo "$pid"
        else
            rm -f "$file"
        fi
    done
}
case "$1" in
    -k*) for pid in $(alive); do kill -KILL "$pid" 2>/dev/null; done; exit 0 ;;
    -w) while [ -n "$(alive)" ]; do sleep 0.2; done; exit 0 ;;
    *) echo "Usage: wineserver [-k] [-w]" >&2; exit 1 ;;
esac
