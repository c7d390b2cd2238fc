#!/usr/bin/env bash
# Makes the stand-in Forever runtime from the text files in stubs/forever (each says at its top what
# it stands for) and puts it where the app reads it:
#   target/generated-assets/wrathrt/forever/  (asset dir, packed by aapt next to src/main/assets)
#     manifest.json            runtime identity (ForeverRuntime): page size, Wine folder, ids, sha256
#     runtime.tzst             stubs/forever/runtime: Wine (bin/wine, bin/wineserver link to hashed
#                              native libraries), the libraries and fonts the runtime links
#     prefix.tzst, fex.tzst    stubs/forever/prefix and fex: the Wine prefix template and FEX
#     native-paths.txt         the runtime paths NativeRuntime.refreshForever relinks
#     battlenet/launcher.zip.zst, launcher-files.sha256
#                              Battle.net and its Agent (ForeverLauncherBundle); the .exe files are
#                              the *.exe.sh scripts behind a PE header, the Agent also carries the
#                              game client (stubs/forever/game) it installs
#     touch.zip, touch.sha256, touch-load-files.txt   the Forever touch add-ons (ForeverTouchInstaller)
#   target/runtime-native/  (next to build/runtime-assets.sh's libraries, so run this after it)
#     libwrathrt_rt_<sha256>.so for bin/wine and bin/wineserver: an ARM64 ELF header (which passes
#       NativePageLayout) followed by a line of shell that runs lib/wine/standin/{wine,wineserver}.sh.
#       The kernel refuses the image (ENOEXEC) on Arm and x86 alike, so execvp runs it with /bin/sh, which
#       skips the header line, as a device runs the real library.
#     the fixed-name libraries the runtime expects in nativeLibraryDir (ntdll, patch libraries, path
#       bridge, texture layers, PanVK r10): ELF stand-ins that carry a line saying what they stand for.
# A PE stand-in is a 512-byte header (MZ, PE signature, machine, one section covering the payload)
# followed by the script; the wine stand-in runs the script from byte 512 on.
#   build/forever-assets.sh <basedir>
set -euo pipefail
base=$(cd "$1" && pwd)
src=$base/stubs/forever
out=$base/target/generated-assets/wrathrt/forever
native=$base/target/runtime-native
work=$base/target/forever-work
wine=opt/proton-10.0-34-arm64ec
rm -rf "$work" "$out"
mkdir -p "$out/battlenet" "$native" "$work"

le() { # le <bytes> <value>: the value as little-endian printf escapes
    local n=$1 v=$2 out="" i
    for ((i = 0; i < n; i++)); do out+=$(printf '\\%03o' $(( (v >> (8 * i)) & 255 ))); done
    printf '%s' "$out"
}

elf() { # elf <file> <text>: ARM64 ELF shared object of one PT_LOAD segment covering the file
    # Program header entries are 64 bytes (56 used): NativePageLayout accepts that, while Linux
    # refuses to load the file on Arm and x86 alike (ENOEXEC), so the JVM runs its text with sh.
    local text=$2 size
    size=$(( 64 + 64 + ${#text} ))
    {
        printf '\177ELF\002\001\001\000\000\000\000\000\000\000\000\000'
        printf "$(le 2 3)$(le 2 183)$(le 4 1)$(le 8 0)$(le 8 64)$(le 8 0)$(le 4 0)"
        printf "$(le 2 64)$(le 2 64)$(le 2 1)$(le 2 64)$(le 2 0)$(le 2 0)"
        printf "$(le 4 1)$(le 4 5)$(le 8 0)$(le 8 0)$(le 8 0)$(le 8 "$size")$(le 8 "$size")$(le 8 65536)"
        head -c 8 /dev/zero
        printf '%s' "$text"
    } > "$1"
}

pe() { # pe <file> <machine> <script>: executable PE32+ image whose one section is the script
    local size
    size=$(stat -c %s "$3")
    {
        printf 'MZ'; head -c 58 /dev/zero; printf "$(le 4 64)"
        printf 'PE\000\000'"$(le 2 "$2")$(le 2 1)"; head -c 12 /dev/zero; printf "$(le 2 240)$(le 2 34)"
        printf "$(le 2 523)"; head -c 106 /dev/zero; printf "$(le 4 16)"; head -c 128 /dev/zero
        printf '.text\000\000\000'"$(le 4 "$size")$(le 4 4096)$(le 4 "$size")$(le 4 512)"; head -c 16 /dev/zero
        head -c $(( 512 - 368 )) /dev/zero
        cat "$3"
    } > "$1"
}

pack() { # pack <dir> <asset>
    tar --sort=name --owner=0 --group=0 --numeric-owner --mtime='2026-01-01 00:00:00' \
        -C "$1" -cf - . | zstd -q -19 -f -o "$out/$2"
}

zipped() { # zipped <dir> <zip>: a zip of the files under dir, in name order, without folder entries
    (cd "$1" && find . -type f | sed 's|^\./||' | LC_ALL=C sort | TZ=UTC zip -q -X -D -@ "$2")
}

for tool in wine wineserver; do
    elf "$work/$tool.so" $'\n'"exec /bin/bash \"\${0%/bin/*}/lib/wine/standin/$tool.sh\" \"\$@\""$'\n'
    name=libwrathrt_rt_$(sha256sum "$work/$tool.so" | cut -c1-64).so
    mv "$work/$tool.so" "$native/$name"
    # The package manager installs native libraries with mode 0755.
    chmod 755 "$native/$name"
    eval "${tool}_lib=\$name"
done
for fixed in \
    "libwrathrt_rt_9f3e55a032b2a22fb025676b9c010ec97a454c84b8d955036d452699b3b0cd16.so:the unix side of Wine's ntdll (aarch64-unix/ntdll.so) of the Forever runtime" \
    "libwrathrt_rt_09adc21f8400fe3d2c46e227d1c423e0e06a91b338b5343beddc0da014df9cd8.so:the Windows side of Wine's ntdll (aarch64-windows/ntdll.dll) of the Forever runtime" \
    "libwrathrt_rt_8f5746010c93ea17a4ad823f3fa00279794996fa4d61cfd9f2464fcd840d04ff.so:Wine's mspatcha.dll of the Forever runtime" \
    "libwrathrt_rt_968193369e4aa6b2f0b5fced8bbabeb7138780d33cfeea7e94f28c88b32797bd.so:msdasql.dll of the Forever prefix" \
    "libimito_winepaths.so:the Wine path bridge preloaded into every Forever process" \
    "libimito_forever_bcn.so:the texture-only Vulkan layer of Forever" \
    "libimito_forever_panvk_guard.so:the PanVK device guard layer of Forever" \
    "libimito_panvk_r10.so:the PanVK r10 Vulkan driver"; do
    [ -e "$native/${fixed%%:*}" ] || elf "$native/${fixed%%:*}" "Stand-in for ${fixed#*:}"$'\n'
done

runtime=$work/runtime
cp -a "$src/runtime" "$runtime"
mkdir -p "$runtime/$wine/bin" "$runtime/$wine/lib/wine/aarch64-unix" "$runtime/$wine/lib/wine/aarch64-windows" \
    "$runtime/$wine/share/wine/fonts"
ln -s "/wrathrt-native/$wine_lib" "$runtime/$wine/bin/wine"
ln -s "/wrathrt-native/$wineserver_lib" "$runtime/$wine/bin/wineserver"
pack "$runtime" runtime.tzst
pack "$src/prefix" prefix.tzst
pack "$src/fex" fex.tzst
cp "$src/native-paths.txt" "$out/native-paths.txt"
printf '{"requiredPageBytes":4096,"wine":"%s","id":"forever-standin-%s","fexVersion":"fex-standin-1","wineArchiveSha256":"%s"}\n' \
    "$wine" "$(cat "$src"/runtime/$wine/lib/wine/standin/*.sh | sha256sum | cut -c1-12)" \
    "$(sha256sum "$out/runtime.tzst" | cut -c1-64)" > "$out/manifest.json"

bundle=$work/bundle
mkdir -p "$bundle/Battle.net" "$bundle/Agent/wowf"
cp "$src/battlenet/Battle.net/Launcher.db" "$bundle/Battle.net/"
cp "$src/battlenet/Agent/Agent.dat" "$bundle/Agent/"
pe "$bundle/Battle.net/Battle.net.exe" 34404 "$src/battlenet/Battle.net/Battle.net.exe.sh"
pe "$bundle/Agent/Agent.exe" 34404 "$src/battlenet/Agent/Agent.exe.sh"
pe "$bundle/Agent/wowf/Wow-arm64.exe" 43620 "$src/game/Wow-arm64.exe.sh"
(cd "$bundle" && find . -type f | sed 's|^\./||' | LC_ALL=C sort | while read -r file; do
    printf '%s %s %s\n' "$(sha256sum "$file" | cut -c1-64)" "$(stat -c %s "$file")" "$file"
done) > "$out/battlenet/launcher-files.sha256"
zipped "$bundle" "$work/launcher.zip"
zstd -q -19 -f "$work/launcher.zip" -o "$out/battlenet/launcher.zip.zst"

zipped "$src/touch" "$work/touch.zip"
cp "$work/touch.zip" "$out/touch.zip"
sha256sum "$out/touch.zip" | cut -c1-64 > "$out/touch.sha256"
(cd "$src/touch" && find . -type f | sed 's|^\./||' | LC_ALL=C sort | while read -r file; do
    printf '%s %s\n' "$(stat -c %s "$file")" "$file"
done) > "$out/touch-load-files.txt"
rm -rf "$work"
