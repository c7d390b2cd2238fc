#!/bin/bash
# Stand-in for the Wine loader (bin/wine) of the Forever runtime (Proton 10.0-34 arm64ec with FEX).
# bin/wine is a hashed native library of the app: an ARM64 ELF header followed by one line of shell
# that hands over to this script (build/forever-assets.sh). Each call is recorded in
# tmp/forever-standin/wine.log and its pid in tmp/forever-standin/pids, the processes the wineserver
# stand-in ends. It does what Wine does for the programs the app runs: wineboot initialises the
# prefix, taskkill ends the session's processes by image name, and a program given by its DOS path is mapped
# through $WINEPREFIX/dosdevices and run. A PE stand-in carries its program as shell text from byte
# 512 on; it runs under its DOS path as argv[0], as /proc shows a program that Wine runs.
PATH=/usr/bin:/bin
unset LD_PRELOAD
wine=$(cd "$(dirname "$0")/../../.." && pwd)
state=$(cd "$wine/../.." && pwd)/tmp/forever-standin
mkdir -p "$state/pids"
printf '%s\n' "$*" >> "$state/wine.log"
: > "$state/pids/$$"
program=$1
[ -n "$program" ] || { echo "Usage: wine PROGRAM [ARGUMENTS...]" >&2; exit 1; }
shift

taskkill() { # taskkill [/F] /IM name...: ends the session's processes whose image name matches
    local signal=TERM names=() found=1 file pid image
    while [ $# -gt 0 ]; do
        case "$1" in
            /F|/f) signal=KILL ;;
            /IM|/im) shift; names+=("${1,,}") ;;
        esac
        shift
    done
    for file in "$state"/pids/*; do
        pid=${file##*/}
        [ -d "/proc/$pid" ] && [ "$pid" != "$$" ] || continue
        image=$(tr '\0' '\n' < "/proc/$pid/cmdline" 2>/dev/null | head -n 1 | tr '\\' '/')
        image=${image##*/}
        for name in "${names[@]}"; do
            if [ "${image,,}" = "$name" ]; then
                kill "-$signal" "$pid" 2>/dev/null && found=0
                echo "SUCCESS: Sent termination signal to the process \"$image\" with PID $pid."
            fi
        done
    done
    [ $found = 0 ] || echo "ERROR: The process was not found."
    return $((found * 128))
}

case "${program,,}" in
    wineboot.exe|wineboot) echo "wineboot: $WINEPREFIX initialised"; exit 0 ;;
    *taskkill.exe) taskkill "$@"; exit $? ;;
esac
case "$program" in
    [A-Za-z]:\\*)
        drive=$(printf '%s' "${program:0:1}" | tr 'A-Z' 'a-z')
        rest=$(printf '%s' "${program:3}" | tr '\\' '/')
        unix="$WINEPREFIX/dosdevices/$drive:/$rest" ;;
    *) unix=$program ;;
esac
if [ ! -f "$unix" ] || [ "$(head -c 2 "$unix")" != "MZ" ]; then
    echo "wine: cannot find L\"$program\"" >&2
    exit 53
fi
exec -a "$program" /bin/bash -c "$(tail -c +513 "$unix")" "$program" "$@"
