/*
 * Reads the client build from a game executable's version resource: the PE headers lead to the
 * resource directory, its RT_VERSION entry to VS_VERSIONINFO, and the fixed file version there
 * names the client. Only the original builds are recognised: 1.12.1.5875 and 1.12.2.6005
 * (vanilla), 2.4.3.8606 (TBC) and 3.3.5.12340 (WotLK); any other version reads as UNKNOWN. A
 * missing, truncated or malformed file throws IOException.
 */
package com.caltania.wowmobile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Client family and patch read from the executable's version resource. */
public final class WowClientVersion {
    public enum Family { UNKNOWN, VANILLA, TBC, WOTLK }

    /** Known builds as {major, minor, patch, build}, with the family each one belongs to. */
    private static final int[][] BUILDS = {
            {1, 12, 1, 5875}, {1, 12, 2, 6005}, {2, 4, 3, 8606}, {3, 3, 5, 12340}};
    private static final Family[] FAMILIES = {
            Family.VANILLA, Family.VANILLA, Family.TBC, Family.WOTLK};
    private static final int RT_VERSION = 16;

    public final Family family;
    /** Third version number, e.g. 2 for 1.12.2. */
    public final int patch;

    private WowClientVersion(Family family, int patch) {
        this.family = family;
        this.patch = patch;
    }

    public static WowClientVersion read(File exe) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(exe, "r")) {
            return new Reader(new byte[4096], file, file.length()).read();
        }
    }

    /** Little-endian random access to a file through a window buffer that is refilled on demand. */
    static final class Reader {
        final long length;
        private final byte[] window;
        private final RandomAccessFile file;
        private long windowStart;
        private int windowLength;

        Reader(byte[] window, RandomAccessFile file, long length) {
            this.window = window;
            this.file = file;
            this.length = length;
        }

        /** Unsigned byte, 0..255. */
        int byteAt(int offset) throws IOException {
            if (offset < 0 || offset >= length) throw new EOFException("Read past the end of the executable.");
            if (offset < windowStart || offset >= windowStart + windowLength) {
                windowStart = offset;
                windowLength = (int) Math.min(window.length, length - offset);
                file.seek(offset);
                file.readFully(window, 0, windowLength);
            }
            return window[(int) (offset - windowStart)] & 0xff;
        }

        int u16(int offset) throws IOException {
            return byteAt(offset) | byteAt(offset + 1) << 8;
        }

        int i32(int offset) throws IOException {
            return u16(offset) | u16(offset + 2) << 16;
        }

        long u32(int offset) throws IOException {
            return Integer.toUnsignedLong(i32(offset));
        }

        WowClientVersion read() throws IOException {
            if (u16(0) != 0x5a4d) throw malformed();
            int header = i32(0x3c);
            if (header < 64 || header > length - 24 || i32(header) != 0x4550) throw malformed();
            int sections = u16(header + 6);
            int optional = header + 24;
            int optionalSize = u16(header + 20);
            int magic = u16(optional);
            int directories;
            if (magic == 0x10b) directories = optional + 96;
            else if (magic == 0x20b) directories = optional + 112;
            else throw malformed();
            if (directories - optional + 24 > optionalSize
                    || u32(directories - 4) < 3) throw malformed();
            long resourceRva = u32(directories + 16);
            if (resourceRva == 0) throw new IOException("The executable has no version resource.");
            int table = optional + optionalSize;
            if (sections < 1 || sections > 96) throw malformed();
            long[][] mapping = new long[sections][];
            for (int i = 0; i < sections; ++i) {
                int entry = table + i * 40;
                // Virtual address, raw data size and raw data offset.
                mapping[i] = new long[]{u32(entry + 12), u32(entry + 16), u32(entry + 20)};
            }
            int base = mapped(mapping, resourceRva);
            int names = subdirectory(base, entry(base, RT_VERSION));
            int languages = subdirectory(base, entry(names, -1));
            int data = entry(languages, -1);
            if (data < 0) throw malformed();
            int entry = base + data;
            int info = mapped(mapping, u32(entry));
            if (u32(entry + 4) < 92 || u16(info + 2) < 52 || u32(info + 40) != 0xfeef04bdL)
                throw malformed();
            long fileVersionMs = u32(info + 48);
            long fileVersionLs = u32(info + 52);
            int[] version = {(int) (fileVersionMs >>> 16), (int) (fileVersionMs & 0xffff),
                    (int) (fileVersionLs >>> 16), (int) (fileVersionLs & 0xffff)};
            for (int i = 0; i < BUILDS.length; ++i)
                if (Arrays.equals(BUILDS[i], version))
                    return new WowClientVersion(FAMILIES[i], version[2]);
            return new WowClientVersion(Family.UNKNOWN, version[2]);
        }

        /**
         * OffsetToData of the entry with this id (the first entry when id is -1) in the resource
         * directory at the offset; the high bit set marks a subdirectory.
         */
        private int entry(int directory, int id) throws IOException {
            int count = u16(directory + 12) + u16(directory + 14);
            for (int i = 0; i < count; ++i) {
                int entry = directory + 16 + i * 8;
                if (id < 0 || u32(entry) == id) return i32(entry + 4);
            }
            throw new IOException("The executable has no version resource.");
        }

        private static int subdirectory(int base, int offset) throws IOException {
            if (offset >= 0) throw malformed();
            return base + (offset & 0x7fffffff);
        }

        private int mapped(long[][] sections, long rva) throws IOException {
            for (long[] section : sections) {
                long relative = rva - section[0];
                if (relative >= 0 && relative < section[1]) {
                    long offset = section[2] + relative;
                    if (offset >= length) break;
                    return (int) offset;
                }
            }
            throw malformed();
        }

        private static IOException malformed() {
            return new IOException("The game executable is damaged or not a Windows program.");
        }
    }
}
