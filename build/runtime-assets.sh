#!/usr/bin/env bash
# Makes the stand-in guest runtime from the text files in stubs/runtime (see the comment at the top
# of each of them) and puts it where the app reads it:
#   target/generated-assets/  (asset dir, packed by aapt next to src/main/assets)
#     rootfs/rootfs.tzst                        classic root file system (RootFSInstaller)
#     box64/box64-0.4.5-d96343f-imito4.tzst     box64 (NativeRuntime re-extracts it into the root)
#     graphics_driver/vortek-2.1-wrathrt9.tzst  link usr/lib/libvulkan_vortek.so (NativeRuntime relinks
#                                               every link whose target file is libwrathrt_rt_<sha256>.so)
#     dxwrapper/dxvk-{1.10.3,2.4.1}.tzst        d3d9.dll for syswow64/system32 (WrathRTD3D9Runtime)
#     wrathrt/fex/runtime.tzst                  classic FEX runtime (files/runtime-fex9, RootFSInstaller):
#                                               FEXInterpreter, Proton's wine at opt/proton, its prefix
#     graphics_driver/glapi/libglapi-debian-23.1.7-arm64.so  packaged GL dispatch reference
#     wrathrt/runtime-retired-tools.tsv         retired-tool policy (none of its tools exist here)
#     wrathrt/WrathRTMobileStart.exe            sign-in helper stand-in (a bash script)
#   target/runtime-native/  the hashed native libraries libwrathrt_rt_<sha256>.so that rootfs links
#     name: minimal ARM64 ELF shared objects with one 64 KiB-aligned loadable segment, which pass
#     NativePageLayout and carry a line saying what they stand for. On a device they are jniLibs in
#     nativeLibraryDir; a test or the start copies them into the nativeLibraryDir it sets.
# .tzst = tar compressed with zstd (the `zstd` command, Debian package zstd).
#   build/runtime-assets.sh <basedir>
set -euo pipefail
base=$(cd "$1" && pwd)
src=$base/stubs/runtime
assets=$base/target/generated-assets
native=$base/target/runtime-native
work=$base/target/runtime-work
rm -rf "$work" "$native"
mkdir -p "$assets" "$native" "$work"

le() { # le <bytes> <value>: the value as little-endian printf escapes
    local n=$1 v=$2 out="" i
    for ((i = 0; i < n; i++)); do out+=$(printf '\\%03o' $(( (v >> (8 * i)) & 255 ))); done
    printf '%s' "$out"
}

elf() { # elf <file> <text>: ARM64 ELF shared object of one PT_LOAD segment covering the file
    local text="Stand-in for $2"$'\n' size
    size=$(( 64 + 56 + ${#text} ))
    {
        printf '\177ELF\002\001\001\000\000\000\000\000\000\000\000\000'
        printf "$(le 2 3)$(le 2 183)$(le 4 1)$(le 8 0)$(le 8 64)$(le 8 0)$(le 4 0)"
        printf "$(le 2 64)$(le 2 56)$(le 2 1)$(le 2 64)$(le 2 0)$(le 2 0)"
        printf "$(le 4 1)$(le 4 5)$(le 8 0)$(le 8 0)$(le 8 0)$(le 8 "$size")$(le 8 "$size")$(le 8 65536)"
        printf '%s' "$text"
    } > "$1"
}

hashed() { # hashed <text> -> file name libwrathrt_rt_<sha256>.so of a new stand-in library
    elf "$work/lib.so" "$1"
    local name="libwrathrt_rt_$(sha256sum "$work/lib.so" | cut -c1-64).so"
    mv "$work/lib.so" "$native/$name"
    printf '%s' "$name"
}

pack() { # pack <staging dir> <asset path>
    mkdir -p "$(dirname "$assets/$2")"
    tar --sort=name --owner=0 --group=0 --numeric-owner --mtime='2026-01-01 00:00:00' \
        -C "$1" -cf - . | zstd -q -19 -f -o "$assets/$2"
}

stage() { # stage <name>: a fresh staging dir
    rm -rf "${work:?}/$1"; mkdir -p "$work/$1"; printf '%s' "$work/$1"
}

vortek=$(hashed "the Vortek Vulkan host driver (libvulkan_vortek.so) of the classic runtime")
# The fixed name GraphicsDriverGlapi links for the virgl GL dispatch library.
elf "$native/libwrathrt_rt_50b5949f870f63c85bd3fae4d7bd88ba1c3df4c58b797d6480041809bcf07143.so" \
    "Debian's libglapi 23.1.7 (arm64) for the virgl GL dispatch"

root=$(stage rootfs)
cp -a "$src/rootfs/." "$root/"
mkdir -p "$root/tmp" "$root/home" "$root/usr/lib" "$root/opt/wine-prefix/dosdevices"
ln -s "/wrathrt-native/$vortek" "$root/usr/lib/libvulkan_vortek.so"
ln -s ../drive_c "$root/opt/wine-prefix/dosdevices/c:"
ln -s / "$root/opt/wine-prefix/dosdevices/z:"
chmod 755 "$root/usr/local/bin/box64" "$root/opt/wine/bin/wine" "$root/opt/wine/bin/wineserver" \
    "$root/opt/wine/lib/wine/game-process"
pack "$root" rootfs/rootfs.tzst

box64=$(stage box64)
mkdir -p "$box64/usr/local/bin"
cp -a "$src/rootfs/usr/local/bin/box64" "$box64/usr/local/bin/box64"
chmod 755 "$box64/usr/local/bin/box64"
pack "$box64" box64/box64-0.4.5-d96343f-imito4.tzst

vortekdir=$(stage vortek)
mkdir -p "$vortekdir/usr/lib"
ln -s "/wrathrt-native/$vortek" "$vortekdir/usr/lib/libvulkan_vortek.so"
pack "$vortekdir" graphics_driver/vortek-2.1-wrathrt9.tzst

for version in 1.10.3 2.4.1; do
    dxvk=$(stage "dxvk-$version")
    cp -a "$src/dxvk/." "$dxvk/"
    pack "$dxvk" "dxwrapper/dxvk-$version.tzst"
done

# The FEX runtime: its own Wine (Proton) and prefix, copied from the staged classic root (same scripts, same template).
fex=$(stage fex)
cp -a "$src/fex/." "$fex/"
mkdir -p "$fex/tmp" "$fex/etc" "$fex/usr/lib" "$fex/opt/proton/bin" "$fex/opt/proton/lib/wine" "$fex/home/xuser"
cp -a "$root/etc/resolv.conf" "$fex/etc/"
cp -a "$root/opt/wine/bin/wine" "$root/opt/wine/bin/wineserver" "$fex/opt/proton/bin/"
cp -a "$root/opt/wine/lib/libglapi.so.0.0.0" "$fex/opt/proton/lib/"
cp -a "$root/opt/wine/lib/wine/game-process" "$fex/opt/proton/lib/wine/"
cp -a "$root/opt/wine-prefix" "$fex/home/xuser/.wine"
chmod 755 "$fex/usr/bin/FEXInterpreter"
pack "$fex" wrathrt/fex/runtime.tzst

mkdir -p "$assets/graphics_driver/glapi" "$assets/wrathrt"
printf 'wrathrt-native:libwrathrt_rt_50b5949f870f63c85bd3fae4d7bd88ba1c3df4c58b797d6480041809bcf07143.so\n' \
    > "$assets/graphics_driver/glapi/libglapi-debian-23.1.7-arm64.so"
# One retired tool, a link that the stand-in runtime never had.
printf 'opt/wine/bin/wine64-preloader\tlink:wine-preloader\n' > "$assets/wrathrt/runtime-retired-tools.tsv"
cp "$src/assets/wrathrt/WrathRTMobileStart.exe" "$assets/wrathrt/WrathRTMobileStart.exe"
rm -rf "$work"
