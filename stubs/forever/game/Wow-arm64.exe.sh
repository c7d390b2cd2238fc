# Stand-in for Wow-arm64.exe, the WoW Forever game client (the build puts this text behind an ARM64
# PE header; Battle.net's Agent package carries it, and the wine stand-in runs it under its DOS path,
# as /proc shows the game). It records its pid and arguments (tmp/forever-standin/game.pid,
# game.log), writes the lines the game writes while it starts, and stays alive until it is ended:
# by a signal (taskkill, wineserver -k), or when the player quits (the file
# tmp/forever-standin/game-exit; the game then exits with status 0).
PATH=/usr/bin:/bin
state=$(cd "$WINEPREFIX/../../.." && pwd)/tmp/forever-standin
printf '%s %s\n' "$0" "$*" >> "$state/game.log"
echo "$$" > "$state/game.pid"
echo "0090:fixme:ntdll:NtQuerySystemInformation info_class SYSTEM_PERFORMANCE_INFORMATION"
while [ ! -e "$state/game-exit" ]; do sleep 0.2; done
rm -f "$state/game-exit"
exit 0
