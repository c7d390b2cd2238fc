# Stand-in for Battle.net.exe, the launcher of WoW Forever (the build puts this text behind an x64 PE
# header; the wine stand-in runs it). Started with "--exec=launch WoWF" it hands the Play request
# to the running launcher, as the real second instance does. Otherwise it is the launcher: it writes
# the log lines that ForeverProgress reads to drive_c/users/xuser/AppData/Local/Battle.net/Logs,
# asks the sign-in service stand-in below for a session, installs the game from the Agent's
# package (Agent/wowf) with the Agent's product.db, selects the WoW account, starts the game
# when asked to, and stays alive until it is ended.
PATH=/usr/bin:/bin
root=$(cd "$WINEPREFIX/../../.." && pwd)
state=$root/tmp/forever-standin
mkdir -p "$state"
if [ "$1" = "--exec=launch WoWF" ]; then
    : > "$state/launch-request"
    exit 0
fi
profile="$WINEPREFIX/drive_c/users/xuser/AppData/Local/Battle.net"
game="$WINEPREFIX/drive_c/Program Files (x86)/World of Warcraft"
agent="$WINEPREFIX/drive_c/ProgramData/Battle.net/Agent"
mkdir -p "$profile/Logs"
log="$profile/Logs/battle.net-$(date +%Y%m%dT%H%M%S%N).log"
say() { printf '[%s] %s\n' "$(date +%H:%M:%S.%3N)" "$*" >> "$log"; }
install() { # install <operation> <stage> <playable> <progress>
    say "I [InstallManager] InstallState (wowf): currentOperation=$1 currentStage=$2 playable=$3 progress=$4"
}
# product.db is protobuf: hex of a varint, of a varint field and of a length-delimited field.
varint() { local value=$1 out=""
    while [ "$value" -ge 128 ]; do out+=$(printf %02x $((value % 128 + 128))); value=$((value / 128)); done
    printf '%s%02x' "$out" "$value"; }
number() { varint $(($1 << 3)); varint "$2"; }
field() { varint $(($1 << 3 | 2)); varint $((${#2} / 2)); printf '%s' "$2"; }
product_db() { # product_db <installed 0|1> <total bytes> <remaining bytes>: the Agent's record of wowf
    local code base update
    code=$(printf wowf | od -An -tx1 | tr -d ' \n')
    base=$(number 1 "$1")$(number 2 "$1")$(number 3 "$1")
    update=$(number 4 "$2")$(number 5 "$3")
    printf "$(field 1 "$(field 1 "$code")$(field 2 "$code")$(field 4 "$(field 1 "$base")$(field 4 "$update")")" \
        | sed 's/../\\x&/g')" > "$agent/product.db.tmp"
    mv "$agent/product.db.tmp" "$agent/product.db"
}

echo "Battle.net stand-in: $*"
say "I [IPC] IPC shared memory. name=Battle.net mode=server"
say "I [Frontend] Starting Battle.net with $*"
say "I [UnifiedAuth] UAuth: begin loading: login page"
sleep 4
# The sign-in service stand-in: a saved session signs in at once; otherwise the sign-in page waits
# for the user's credentials (tmp/forever-standin/sign-in holds the account name typed in) and the
# service accepts them and saves the session.
if [ ! -s "$profile/session" ]; then
    say "I [UnifiedAuth] UAuth: finished loading. statusCode=200 state=Login"
    until [ -s "$state/sign-in" ]; do sleep 0.2; done
    tr -cd 'A-Za-z0-9@._-' < "$state/sign-in" > "$profile/session"
    rm -f "$state/sign-in"
    say "I [UnifiedAuth] UAuth: web login complete"
fi
say "I [BNLogin] Logged into Battle.net successfully."
entity=$(printf '%s' "$(cat "$profile/session")" | sha256sum | cut -c1-8)
say "I [Frontend] Attempting to show main window."
say "I [GameController] New selection for product group WoW: account=GameAccount(WoW:wowf region=EU entity=2:1:$entity name=WoW1)"
if [ ! -f "$game/_forever_/Wow-arm64.exe" ]; then
    say "I [InstallManager] Starting [Install] operation for \"wowf\""
    product_db 0 131072 131072
    install Install Downloading 0 0.25
    mkdir -p "$game/Data/data" "$game/Data/config/3f/a1" "$game/_forever_"
    head -c 65536 /dev/zero > "$game/Data/data/data.000"
    sleep 4
    product_db 0 131072 65536
    install Install Installing 0 0.75
    head -c 65536 /dev/zero > "$game/Data/data/data.001"
    echo "# Stand-in build configuration of WoW Forever 1.15.7.61582" \
        > "$game/Data/config/3f/a1/3fa1c2d4e5f60718293a4b5c6d7e8f90"
    cp "$agent/wowf/Wow-arm64.exe" "$game/_forever_/Wow-arm64.exe"
    sleep 4
fi
printf '%s\n' \
    "Branch!STRING:0|Active!DEC:1|Build Key!HEX:16|CDN Key!HEX:16|Version!STRING:0|Product!STRING:0" \
    "eu|1|3fa1c2d4e5f60718293a4b5c6d7e8f90|0a1b2c3d4e5f60718293a4b5c6d7e8f9|1.15.7.61582|wowf" \
    > "$game/.build.info"
product_db 1 131072 0
install UpToDate Complete 1 1
while [ ! -e "$state/quit-launcher" ]; do
    if [ -e "$state/launch-request" ]; then
        rm -f "$state/launch-request"
        say "I [GameController] Launching wowf"
        # Wine runs the game; its loader is the ELF stand-in that /bin/sh runs, as execvp does.
        /bin/sh "$WINELOADER" 'C:\Program Files (x86)\World of Warcraft\_forever_\Wow-arm64.exe' >/dev/null 2>&1 &
    fi
    sleep 0.2
done
rm -f "$state/quit-launcher"
say "I [Frontend] Quitting Battle.net"
exit 0
