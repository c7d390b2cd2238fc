/*
 * Checks that a folder holds a complete, supported game client before it is used, and finds such a
 * folder under a chosen root. validate reads the main executable's PE header, checks the Data
 * folder and the DLLs the executable imports, then picks the client family from the executable's
 * version data and checks the archives that family needs, including the language folder chosen by
 * locale. The executable, library and archive checks parse only headers and table bounds, reading
 * little-endian fields. Each failure surfaces as an IOException whose message tells the user what
 * to restore.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PublicClientValidator {
    /**
     * Matches a SET locale line in Config.wtf, case-insensitively and on any line, with a
     * four-letter value either quoted (group 1) or bare (group 2), followed by whitespace or the
     * line end.
     */
    private static final Pattern CONFIG_LOCALE =
            Pattern.compile("(?im)^\\h*SET\\h+locale\\h+(?:\"([a-z]{4})\"|([a-z]{4}))(?:\\h|$)");

    /**
     * Decides whether a failed imported-library check may be tolerated; validate passes it the
     * installation folder.
     */
    interface LibraryRepairSource {
        boolean matches(File destinationFile) throws IOException;
    }

    /**
     * Marks failures of the imported-library checks, so validate can choose to tolerate them and
     * launchErrorDetail can pass their message through.
     */
    private static final class RequiredClientLibraryException extends IOException {
        RequiredClientLibraryException(String name, IOException cause) {
            super("Missing or invalid required client library: " + name
                    + ". Restore it from the same complete game client before playing.", cause);
        }
    }

    /**
     * Walks a 32-bit PE image's import directory and collects which of the required library names
     * it imports. addresses, rawSizes and rawOffsets hold each section's virtual address, raw size
     * and raw file offset, and headers holds the size of the headers. read fills these fields
     * before it calls mapped.
     */
    private static final class ClientImports {
        private final WowClientVersion.Reader reader;
        private long[] addresses;
        private long[] rawSizes;
        private long[] rawOffsets;
        private long headers;

        ClientImports(WowClientVersion.Reader reader) {
            this.reader = reader;
        }

        private IOException invalid() {
            return new IOException("The game executable has an invalid import table. Restore the complete client.");
        }

        /**
         * Rejects a span that starts below zero or ends past the file. Writing the test as offset
         * > length - size keeps offset + size from overflowing.
         */
        private void range(long offset, long size) throws IOException {
            if (offset < 0 || size < 0 || offset > reader.length - size) {
                throw invalid();
            }
        }

        private int u16(int offset) throws IOException {
            range(offset, 2);
            return reader.u16(offset);
        }

        private long u32(int offset) throws IOException {
            range(offset, 4);
            return reader.u32(offset);
        }

        /**
         * Converts a relative virtual address to a file offset. Addresses inside the headers map
         * to themselves. Otherwise exactly one section must hold all size bytes within its raw
         * data, so an address covered by two sections or by none is rejected. Example: rva 0x2010
         * in a section at 0x2000 with raw offset 0x400 and raw size 0x200 maps to 0x410.
         */
        private int mapped(long rva, int size) throws IOException {
            if (rva < headers && (long) size <= headers - rva) {
                range(rva, size);
                return (int) rva;
            }

            int mapped = -1;
            for (int index = 0; index < addresses.length; ++index) {
                long section = rva - addresses[index];
                long sectionSize = rawSizes[index];
                long rawOffset = rawOffsets[index];
                if (section >= 0 && section <= sectionSize && (long) size <= sectionSize - section) {
                    long offset = rawOffset + section;
                    range(offset, size);
                    if (mapped != -1) throw invalid();
                    mapped = (int) offset;
                }
            }
            if (mapped < 0) throw invalid();
            return mapped;
        }

        /**
         * Follows e_lfanew at 0x3c to the PE signature; the COFF header starts 4 bytes later and
         * the optional header 20 bytes after that. An image without data directories or without an
         * import directory yields an empty set, while a truncated or inconsistent table throws.
         */
        Set<String> read() throws IOException {
            Set<String> names = new LinkedHashSet<>();
            int offset = (int) u32(0x3c);
            range(offset, 24);
            int header = offset + 4;
            int optional = header + 20;
            int optionalSize = u16(header + 16);
            // Below 96 bytes, a 32-bit optional header has no data directories, so there are no
            // imports to read.
            if (optionalSize < 96) return names;
            range(optional, optionalSize);
            // offset + 116 is the data directory count. The import directory is entry 1, so a
            // count below 2 means it is absent. Its RVA and size sit at offset + 128 and offset +
            // 132, which needs at least 112 optional-header bytes.
            if (u32(offset + 116) < 2) return names;
            if (optionalSize < 112) throw invalid();
            long directoryRva = u32(offset + 128);
            long directorySize = u32(offset + 132);
            if (directoryRva == 0) return names;
            if (directorySize < 20) throw invalid();

            int sections = u16(header + 2);
            int table = optional + optionalSize;
            // Section headers are 40 bytes each. At most 96 are accepted, and the whole table must
            // lie inside the file.
            if (sections < 1 || sections > 96) throw invalid();
            range(table, sections * 40L);
            // offset + 0x54 is SizeOfHeaders, which mapped uses for addresses inside the headers.
            headers = u32(offset + 0x54);
            addresses = new long[sections];
            rawSizes = new long[sections];
            rawOffsets = new long[sections];
            for (int i = 0; i < sections; ++i) {
                int entry = table + i * 40;
                // In a section header, VirtualAddress is at +12, SizeOfRawData at +16 and
                // PointerToRawData at +20.
                addresses[i] = u32(entry + 12);
                rawSizes[i] = u32(entry + 16);
                rawOffsets[i] = u32(entry + 20);
            }

            // Import descriptors are 20 bytes each, and the list ends with an all-zero descriptor.
            // Each descriptor must fit in the declared directory size. If 512 descriptors pass
            // without a terminator, the table is rejected after the loop.
            for (int descriptor = 0; descriptor < 512; ++descriptor) {
                if ((descriptor + 1L) * 20 > directorySize) throw invalid();
                int field = mapped(directoryRva + (long) descriptor * 20, 20);
                boolean empty = true;
                for (int i = 0; i < 20; ++i) {
                    if (reader.byteAt(field + i) != 0) {
                        empty = false;
                        break;
                    }
                }
                if (empty) return names;

                // The descriptor's name RVA is at +12. Each name byte is mapped on its own, and
                // the name must be printable ASCII ending in a zero byte within 260 bytes.
                long nameRva = u32(field + 12);
                if (nameRva == 0) throw invalid();
                StringBuilder name = new StringBuilder();
                boolean terminated = false;
                for (int length = 0; length < 260; ++length) {
                    int c = reader.byteAt(mapped(nameRva + length, 1));
                    if (c == 0) {
                        terminated = true;
                        break;
                    }
                    if (c < 0x20 || c > 0x7e) throw invalid();
                    name.append((char) c);
                }
                if (!terminated) throw invalid();

                // The comparison ignores case, and the set stores the list's spelling, so a
                // library imported twice is reported once.
                for (String required : new String[]{"", "", ""}) {
                    if (required.equalsIgnoreCase(name.toString())) names.add(required);
                }
            }
            throw invalid();
        }
    }

    /**
     * Returns the first candidate name that exists as a file in the folder, checked in a fixed
     * order. When none exists, it returns the last candidate, which then fails isFile, as find
     * expects.
     */
    public static File executable(File installation) {
        File compatibility = child(installation, "Ascension.exe");
        if (compatibility.isFile()) return compatibility;
        File alternative = child(installation, "");
        if (alternative.isFile()) return alternative;
        File fallback = child(installation, "");
        return fallback.isFile() ? fallback : child(installation, "");
    }

    /**
     * True only when executable picked its first candidate name.
     */
    public static boolean isAscension(File installation) {
        return executable(installation).getName().equalsIgnoreCase("Ascension.exe");
    }

    /**
     * The rebuffed.dll test applies only when isAscension is false.
     */
    public static boolean isRebuffed(File installation) {
        return !isAscension(installation) && child(installation, "rebuffed.dll").isFile();
    }

    /**
     * An exact match is used first, then any entry whose name differs only in case. If neither
     * exists, the exact path is still returned, so callers test it with isFile or exists instead
     * of checking for null.
     */
    public static File child(File parent, String expectedName) {
        File exact = new File(parent, expectedName);
        if (exact.exists()) return exact;
        File[] children = parent.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().equalsIgnoreCase(expectedName)) return child;
            }
        }
        return exact;
    }

    /**
     * Without a repair source, every imported-library failure is fatal.
     */
    public static void validate(File installation, File exe) throws IOException {
        validate(installation, exe, null);
    }

    /**
     * Runs the checks in a fixed order: the folder, the executable header, the Data folder, the
     * imported libraries, then the components of the detected family. The executable stays open
     * until its family has been read. Returns that family.
     */
    static WowClientVersion.Family validate(File installation, File exe, LibraryRepairSource repairSource)
            throws IOException {
        if (installation == null || !installation.isDirectory()) {
            throw new IOException("Select the folder containing Wow.exe or Ascension.exe and Data.");
        }
        WowClientVersion.Family family = WowClientVersion.Family.UNKNOWN;
        try (RandomAccessFile file = openComponent(exe)) {
            // 332 is the i386 machine type, so the main executable must be a 32-bit image that is
            // not a DLL.
            WowClientVersion.Reader reader = componentHeader(exe, file, 332, false);
            if (!(child(installation, "Data").isDirectory())) {
                throw new IOException("The client's Data folder is missing. Copy the complete game files or reconnect their storage.");
            }
            try {
                validateImportedClientLibraries(installation, reader);
            } catch (RequiredClientLibraryException missingLibrary) {
                // A library failure is forgiven only when a repair source was given, the
                // executable has the one name tested here, and the source matches the
                // installation. Otherwise the original failure is rethrown.
                if (repairSource == null || !exe.getName().equalsIgnoreCase("")
                        || !repairSource.matches(installation)) {
                    throw missingLibrary;
                }
            }
            family = clientFamily(reader, file);
        }

        // The TBC and VANILLA branches check folder access inside their own methods and return
        // early. WOTLK falls through to the access check at the end.
        if (family == WowClientVersion.Family.TBC) {
            validateTbc(installation);
            return family;
        } else if (family == WowClientVersion.Family.VANILLA) {
            validateVanilla(installation);
            return family;
        } else if (family == WowClientVersion.Family.WOTLK) {
            // Extensions.dll must be a 32-bit DLL. If it contains either marker string, a
            // companion 64-bit (machine 34404) image that is not a DLL must also be valid.
            if (isAscension(installation)) {
                File extensions = child(installation, "Extensions.dll");
                try (RandomAccessFile file = openComponent(extensions)) {
                    componentHeader(extensions, file, 332, true);
                    if (contains(file, "") || contains(file, "")) {
                        File companion = child(installation, "");
                        try (RandomAccessFile companionFile = openComponent(companion)) {
                            componentHeader(companion, companionFile, 34404, false);
                        }
                    }
                }
            }
            boolean rebuffed = isRebuffed(installation);
            if (rebuffed) {
                File rebuffedDll = child(installation, "rebuffed.dll");
                try (RandomAccessFile file = openComponent(rebuffedDll)) {
                    componentHeader(rebuffedDll, file, 332, true);
                    // Both strings must occur somewhere in the bytes of rebuffed.dll.
                    if (!contains(file, "FrostmourneClient") || !contains(file, "gxVulkan")) {
                        throw new IOException("Unrecognised rebuffed.dll. Use the complete Frostmourne Rebuffed client.");
                    }
                }
            }
            File dataDirectory = child(installation, "Data");
            // rebuffed.dll clients need version 1 archive headers through mergedArchive. Other
            // clients check the seven standard archives, with user-data headers allowed.
            if (rebuffed) {
                mergedArchive(child(dataDirectory, "common.MPQ"));
                mergedArchive(child(dataDirectory, "rebuffed.mpq"));
                validateRebuffedArchives(installation, dataDirectory);
            } else {
                for (String archive : new String[]{"common.MPQ", "common-2.MPQ",
                        "expansion.MPQ", "lichking.MPQ", "patch.MPQ",
                        "patch-2.MPQ", "patch-3.MPQ"}) {
                    archive(child(dataDirectory, archive), true);
                }
            }
            // locale picks the language folder. For rebuffed.dll clients only its base archive is
            // checked.
            File locale = locale(installation);
            if (locale == null) throw new IOException("The Data folder is missing its language files.");
            String lang = locale.getName();
            if (rebuffed) {
                mergedArchive(child(locale, "locale-" + lang + ""));
            } else {
                validateWrathLocale(locale);
            }
        } else throw new IOException("Use an original WoW client: 1.12.1 / 1.12.2, 2.4.3 or 3.3.5a.");
        if (!installation.canRead() || !installation.canWrite()) {
            throw new IOException("The game folder must be readable and writable. Check storage access.");
        }
        return family;
    }

    /**
     * Requires the three base locale archives named after the folder. Patch archives are checked
     * only when they exist.
     */
    private static void validateWrathLocale(File locale) throws IOException {
        String lang = locale.getName();
        for (String archive : new String[]{"locale-", "expansion-locale-", "lichking-locale-"}) {
            archive(child(locale, archive + lang + ""), true);
        }
        for (String patch : new String[]{"", "-2", "-3"}) {
            File candidate = child(locale, "patch-" + lang + patch + "");
            if (candidate.exists()) archive(candidate, true);
        }
    }

    /**
     * With allowUserData false, archive only requires a signature at a 512-byte boundary within
     * the first 4096 bytes.
     */
    private static void validateTbc(File installation) throws IOException {
        File dataDirectory = child(installation, "Data");
        for (String archive : new String[]{"common.MPQ", "expansion.MPQ", "patch.MPQ", "patch-2.MPQ"}) {
            archive(child(dataDirectory, archive));
        }
        File locale = locale(installation);
        if (locale == null) throw new IOException("The TBC client is missing its language archives.");
        for (String archive : new String[]{"locale-", "expansion-locale-"}) {
            archive(child(locale, archive + locale.getName() + ""));
        }
        if (!installation.canRead() || !installation.canWrite()) {
            throw new IOException("The game folder must be readable and writable.");
        }
    }

    /**
     * Uses the same signature-only archive check as validateTbc.
     */
    private static void validateVanilla(File installation) throws IOException {
        File dataDirectory = child(installation, "Data");
        for (String archive : new String[]{"", "interface.MPQ", "",
                "model.MPQ", "sound.MPQ", "speech.MPQ",
                "terrain.MPQ", "texture.MPQ", "", "patch.MPQ",
                "patch-2.MPQ"}) {
            archive(child(dataDirectory, archive));
        }
        if (!installation.canRead() || !installation.canWrite()) {
            throw new IOException("The game folder must be readable and writable.");
        }
    }

    /**
     * When a .version manifest exists, the archives listed in its third pipe-separated field are
     * checked. Otherwise a fixed list of suffixes names them.
     */
    private static void validateRebuffedArchives(File installation, File dataDirectory)
            throws IOException {
        File marker = child(installation, ".version");
        String[] suffixes;
        if (marker.exists()) {
            // Rejects a symbolic link, a non-file or a manifest over 16 KiB before reading it.
            if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile() || marker.length() > 16384L) {
                throw new IOException("Invalid Rebuffed content manifest.");
            }
            String[] fields = new String(Files.readAllBytes(marker.toPath()),
                    StandardCharsets.UTF_8).trim().split("\\|", -1);
            if (fields.length != 4 || !fields[3].equalsIgnoreCase("rebuffed.dll") || fields[2].isEmpty()) {
                throw new IOException("Invalid Rebuffed content manifest. Update the complete client on PC first.");
            }
            // Each name must be rebuffed.mpq, or rebuffed- followed by letters, digits or hyphens
            // and then .mpq, ignoring case. The pattern allows no path separators, and an empty
            // entry, as in "a.mpq,,b.mpq", fails it.
            for (String archive : fields[2].split(",", -1)) {
                if (!archive.matches("(?i)rebuffed(?:-[a-z0-9-]+)?\\.mpq")) {
                    throw new IOException("Invalid archive name in Rebuffed content manifest.");
                }
                mergedArchive(child(dataDirectory, archive));
            }
            return;
        }
        suffixes = new String[]{"", "", "", ""};
        for (String suffix : suffixes) {
            mergedArchive(child(dataDirectory, "rebuffed-hd-" + suffix + ""));
        }
    }

    /** Checks a Rebuffed archive's version 1 MPQ header and that its hash, block and extended tables fit in the file. */
    private static void mergedArchive(File file) throws IOException {
        // archive(file) rejects files under 32 bytes or with no signature in the first 4096 bytes.
        // The 44-byte read below then fails readFully with an IOException on a shorter file.
        archive(file);
        try (RandomAccessFile mpq = new RandomAccessFile(file, "")) {
            byte[] header = new byte[44];
            mpq.readFully(header);
            // The header must start at offset 0, declare a size of 44 and carry format version 1
            // at offset 12.
            if (number(header, 0) != 0x1a51504d || number(header, 4) != 44
                    || word(header, 12) != 1) {
                throw new IOException("Unsupported Rebuffed archive header: " + file.getName());
            }
            long hashBlocks = Integer.toUnsignedLong(number(header, 24));
            long blocks = Integer.toUnsignedLong(number(header, 28));
            // Table offsets are 48-bit: the low 32 bits are at 16 and 20, and the high 16 bits at
            // 40 and 42.
            long hashOffset = Integer.toUnsignedLong(number(header, 16))
                    | ((long) word(header, 40) << 32);
            long blockOffset = Integer.toUnsignedLong(number(header, 20))
                    | ((long) word(header, 42) << 32);
            // The extended table offset is a full 64-bit value at 32 to 39; zero means there is
            // none.
            long extendedOffset = Integer.toUnsignedLong(number(header, 32))
                    | (Integer.toUnsignedLong(number(header, 36)) << 32);
            long length = mpq.length();
            // Hash and block entries are 16 bytes, and extended entries are 2 bytes per block.
            // Example: 4096 hash entries at offset 44 need a file of at least 44 + 65536 bytes.
            // The counts fit in 32 bits, so the products cannot overflow a long.
            if (hashBlocks == 0 || blocks == 0 || hashOffset < 44 || blockOffset < 44
                    || hashOffset > length - hashBlocks * 16 || blockOffset > length - blocks * 16
                    || (extendedOffset != 0 && (extendedOffset < 44
                    || extendedOffset > length - blocks * 2))) {
                throw new IOException("Incomplete Rebuffed archive: " + file.getName()
                        + ". Finish copying the entire client.");
            }
        }
    }

    /** Checks that the required libraries imported by the executable are complete 32-bit DLLs. */
    private static void validateImportedClientLibraries(
            File installation, WowClientVersion.Reader reader) throws IOException {
        // Each required library the executable imports must exist in the installation folder,
        // found without regard to case, as a 32-bit DLL.
        for (String name : new ClientImports(reader).read()) {
            File file = child(installation, name);
            try (RandomAccessFile component = openComponent(file)) {
                WowClientVersion.Reader library = componentHeader(file, component, 332, true);
                // header + 6 is NumberOfSections and header + 20 is SizeOfOptionalHeader. The
                // section table starts 24 bytes after the PE signature, plus the optional header.
                int header = library.i32(0x3c);
                int sections = library.u16(header + 6);
                long table = header + 24L + library.u16(header + 20);
                if (sections == 0 || sections > 96 || table + sections * 40L > library.length) {
                    throw new IOException("Incomplete section table");
                }
                for (int index = 0; index < sections; ++index) {
                    int entry = (int) table + index * 40;
                    long rawSize = Integer.toUnsignedLong(library.i32(entry + 16));
                    long rawOffset = Integer.toUnsignedLong(library.i32(entry + 20));
                    // Sections with raw data must start after the section table and end inside the
                    // file. Sections with a raw size of 0 are skipped.
                    if (rawSize != 0 && (rawOffset < table + sections * 40L
                            || rawOffset + rawSize > library.length)) {
                        throw new IOException("Incomplete section data");
                    }
                }
            } catch (IOException cause) {
                // Every failure, including a missing file reported by openComponent, is wrapped
                // with the library name.
                throw new RequiredClientLibraryException(name, cause);
            }
        }
    }

    /**
     * Lets a caller show a required-library message as it is. Any other error gives null.
     */
    static String launchErrorDetail(Throwable error) {
        return error instanceof RequiredClientLibraryException ? error.getMessage() : null;
    }

    private static RandomAccessFile openComponent(File file) throws IOException {
        // Accepts only regular files from 1 KiB to 64 MiB. The lower bound lets componentHeader
        // read e_lfanew at 0x3c before any other check.
        if (!file.isFile() || file.length() < 1024 || file.length() > 64 * 1024 * 1024) {
            throw new IOException("Missing or incomplete client component: " + file.getName());
        }
        return new RandomAccessFile(file, "");
    }

    /**
     * Checks the DOS signature 0x5a4d, an e_lfanew of at least 64 that leaves 26 bytes for the
     * fields read, the PE signature, the machine type, and the optional-header magic (0x10b for
     * 32-bit, 0x20b for 64-bit). Characteristic bit 0x2000 marks a DLL and must match dll. The
     * reader is returned for callers to reuse.
     */
    private static WowClientVersion.Reader componentHeader(
            File file, RandomAccessFile component, int machine, boolean dll) throws IOException {
        WowClientVersion.Reader reader = new WowClientVersion.Reader(
                new byte[4096], component, component.length());
        int header = reader.i32(0x3c);
        boolean valid = reader.u16(0) == 0x5a4d && header >= 64
                && header <= reader.length - 26 && reader.i32(header) == 0x4550
                && reader.u16(header + 4) == machine
                && reader.u16(header + 24) == (machine == 332 ? 0x10b : 0x20b);
        int characteristics = header + 22;
        boolean isDll = valid && (reader.u16(characteristics) & 0x2000) != 0;
        if (!valid || isDll != dll) {
            throw new IOException("Invalid " + (machine == 332 ? "32" : "64")
                    + "-bit client component: " + file.getName());
        }
        return reader;
    }

    /**
     * Opens the executable on its own, for callers outside validate.
     */
    static WowClientVersion.Family clientFamily(File exe) throws IOException {
        try (RandomAccessFile file = openComponent(exe)) {
            WowClientVersion.Reader reader = componentHeader(exe, file, 332, false);
            return clientFamily(reader, file);
        }
    }

    /**
     * Tries the version reader first. If it returns UNKNOWN or throws, the raw bytes are scanned.
     * A parse error is rethrown only if the scan also fails; otherwise UNKNOWN is returned.
     */
    private static WowClientVersion.Family clientFamily(
            WowClientVersion.Reader reader, RandomAccessFile file) throws IOException {
        WowClientVersion.Family family = WowClientVersion.Family.UNKNOWN;
        IOException parseError = null;
        try {
            family = reader.read().family;
            if (family != WowClientVersion.Family.UNKNOWN) return family;
        } catch (IOException error) {
            parseError = error;
        }

        // Fall back to scanning the executable for a VS_FIXEDFILEINFO block with file version 3.3.5.12340.
        file.seek(0);
        // Each read appends up to 65536 bytes after the carried tail. Keeping the last 15 bytes
        // lets a 16-byte block that straddles two reads match on the next pass. Example: a block
        // starting 5 bytes before a read's end moves to index 10 and completes after the next read
        // at index 15.
        byte[] buffer = new byte[65536 + 15];
        int carried = 0;
        int read;
        while ((read = file.read(buffer, carried, 65536)) != -1) {
            int available = carried + read;
            for (int offset = 0; offset <= available - 16; ++offset) {
                // Testing the first byte is a cheap filter before the full 32-bit comparisons.
                if ((buffer[offset] & 0xff) == 0xbd && number(buffer, offset) == 0xfeef04bd
                        && number(buffer, offset + 8) == 0x00030003
                        && number(buffer, offset + 12) == 0x00053034) {
                    return WowClientVersion.Family.WOTLK;
                }
            }
            carried = Math.min(15, available);
            System.arraycopy(buffer, available - carried, buffer, 0, carried);
        }

        if (parseError != null) throw parseError;
        return family;
    }

    /**
     * Streams the file for the ISO-8859-1 bytes of text, carrying length - 1 bytes between reads
     * as clientFamily does; for "gxVulkan", 7 bytes are carried. Seeking to 0 first lets repeated
     * calls on one open file each scan it whole.
     */
    private static boolean contains(RandomAccessFile file, String text) throws IOException {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] buffer = new byte[65536 + value.length - 1];
        file.seek(0);
        int carried = 0;
        int read;
        while ((read = file.read(buffer, carried, 65536)) != -1) {
            int available = carried + read;
            for (int offset = 0; offset <= available - value.length; ++offset) {
                boolean match = true;
                for (int index = 0; index < value.length; ++index) {
                    if (buffer[offset + index] != value[index]) {
                        match = false;
                        break;
                    }
                }
                if (match) return true;
            }
            carried = Math.min(value.length - 1, available);
            System.arraycopy(buffer, available - carried, buffer, 0, carried);
        }
        return false;
    }

    /**
     * Little-endian unsigned 16-bit value.
     */
    private static int word(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit value as a signed int, so callers use Integer.toUnsignedLong for sizes
     * and offsets.
     */
    private static int number(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    private static void archive(File archive) throws IOException {
        archive(archive, false);
    }

    /**
     * Looks for an archive header at every 512-byte boundary of the first 4096 bytes; with no
     * signature there, the file is invalid. With allowUserData, a user-data signature is followed
     * to the real header. For version 0 with a 32-byte header, or version 1 with a 44-byte header,
     * the hash and block tables must fit. Other version and size pairs are accepted unchecked.
     */
    private static void archive(File archive, boolean allowUserData) throws IOException {
        if (!archive.isFile() || archive.length() < 32) {
            throw new IOException("Missing or incomplete game data: " + archive.getName());
        }
        try (RandomAccessFile file = new RandomAccessFile(archive, "")) {
            long physicalLength = file.length();
            byte[] header = new byte[(int) Math.min(physicalLength, 4096)];
            file.readFully(header);
            for (int offset = 0; offset + 4 <= header.length; offset += 512) {
                int signature = number(header, offset);
                if ((signature != 0x1a51504d && signature != 0x1b51504d)) continue;
                if (!allowUserData) return;
                long baseOffset = offset;
                long length = physicalLength - baseOffset;
                if (signature == 0x1b51504d) {
                    if (offset + 16 > header.length) throw incompleteArchive(archive);
                    long userDataSize = Integer.toUnsignedLong(number(header, offset + 8));
                    // The user data must be at least 16 bytes and leave at least 32 bytes for the
                    // real header.
                    if (userDataSize < 16 || userDataSize > length - 32) {
                        throw incompleteArchive(archive);
                    }
                    // Example: a user-data header at 0 with size 512 puts the real header at 512
                    // and shrinks length by 512.
                    file.seek(baseOffset + userDataSize);
                    length -= userDataSize;
                    header = new byte[(int) Math.min(length, 44)];
                    file.readFully(header);
                    if (number(header, 0) != 0x1a51504d) throw incompleteArchive(archive);
                    offset = 0;
                }
                if (offset + 32 > header.length) throw incompleteArchive(archive);
                int version = word(header, offset + 12);
                int headerSize = number(header, offset + 4);
                // The declared header size cannot exceed the bytes left from the header onward.
                if (Integer.toUnsignedLong(headerSize) > length) throw incompleteArchive(archive);
                if (!((version == 0 && headerSize == 32) || (version == 1 && headerSize == 44))) return;
                if (offset + headerSize > header.length) throw incompleteArchive(archive);
                // Block 0 is the hash table (offset +16, count +24), and block 1 is the block
                // table (offset +20, count +28). Version 1 adds high 16 bits at +40 and +42.
                // Example: with a header at 512 in a 10000-byte file, length is 9488, so 500
                // entries at offset 100 end at 8100 and fit.
                for (int block = 0; block < 2; ++block) {
                    long tableOffset = Integer.toUnsignedLong(number(header, offset + 16 + block * 4));
                    if (version == 1) {
                        tableOffset |= (long) word(header, offset + 40 + block * 2) << 32;
                    }
                    long tableEntries = Integer.toUnsignedLong(number(header, offset + 24 + block * 4));
                    if (tableEntries > 0 && tableOffset + tableEntries * 16 > length) {
                        throw incompleteArchive(archive);
                    }
                }
                return;
            }
        }
        throw new IOException("Invalid game archive: " + archive.getName());
    }

    private static IOException incompleteArchive(File archive) {
        return new IOException("Missing or incomplete game data: " + archive.getName());
    }

    /**
     * Candidates are subdirectories of Data whose name passes the filter and that hold the base
     * locale archive named after them. A single candidate is returned at once. With several, the
     * locale set in Config.wtf is preferred, and null means none was found.
     */
    public static File locale(File installation) {
        File data = child(installation, "Data");
        File[] candidates = data.listFiles(file -> file.isDirectory()
                && file.getName().matches("")
                && child(file, "locale-" + file.getName()
                + "").isFile());
        if (candidates == null || candidates.length == 0) return null;
        if (candidates.length == 1) return candidates[0];
        File config = child(child(installation, ""), "Config.wtf");
        String configuredLocale = "";
        // Config.wtf is read only when it is 64 KiB or smaller. The loop overwrites the value, so
        // the last matching SET locale line wins.
        if (config.isFile() && config.length() <= 65536) try {
            String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
            Matcher matcher = CONFIG_LOCALE.matcher(text.replace("", ""));
            while (matcher.find()) {
                configuredLocale = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            }
        } catch (IOException ignored) {
            // An unreadable Config.wtf leaves no configured locale.
        }
        // Sorting by name makes the choice independent of the order listFiles returns.
        Arrays.sort(candidates, (left, right) -> left.getName().compareTo(right.getName()));
        // Only a client with lichking.MPQ and no rebuffed.dll requires the chosen locale to pass
        // validateWrathLocale.
        boolean wotlk = child(data, "lichking.MPQ").isFile()
                && !isRebuffed(installation);
        File preferredLocale = null;
        // The configured locale is returned if it is usable or the client is not wotlk. If it is
        // unusable, it is kept as preferredLocale, a later fallback, and the second pass skips it.
        for (File candidate : candidates) {
            if (!candidate.getName().equalsIgnoreCase(configuredLocale)) continue;
            if (!wotlk || usableWrathLocale(candidate)) return candidate;
            preferredLocale = candidate;
            break;
        }
        if (!wotlk) return candidates[0];
        // Prefer a usable Wrath locale, one with a language patch first.
        File firstWrathLocale = null;
        for (File candidate : candidates) {
            if (candidate.equals(preferredLocale) || !usableWrathLocale(candidate)) continue;
            if (hasLanguagePatch(candidate)) return candidate;
            if (firstWrathLocale == null) firstWrathLocale = candidate;
        }
        // Fallback order: the first usable locale, then the configured one even if unusable, then
        // the first by name.
        return firstWrathLocale != null ? firstWrathLocale
                : preferredLocale != null ? preferredLocale : candidates[0];
    }

    /** Verifies every 3.3.5a locale archive needed without treating ordinary user patches as required. */
    static boolean usableWrathLocale(File locale) {
        // Turns validateWrathLocale's exception into false, so locale can rank folders without
        // failing.
        try {
            validateWrathLocale(locale);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean hasLanguagePatch(File locale) {
        // True when the locale's own patch archive, named after the folder, exists.
        return child(locale, "patch-" + locale.getName() + "").isFile();
    }

    public static File find(File root) throws IOException {
        return find(root, null);
    }

    /**
     * Searches breadth-first from root and visits at most 64 folders, so shallower installs are
     * found first. The first folder whose executable is a file is validated and returned. A
     * validation failure propagates instead of the search moving on.
     */
    static File find(File root, LibraryRepairSource repairSource) throws IOException {
        ArrayDeque<File> pending = new ArrayDeque<>();
        pending.add(root);
        // The trailing separator means a sibling such as /games2 does not pass as inside /games,
        // and root itself is never queued again.
        String rootPath = root.getCanonicalPath() + File.separator;
        int visited = 0;
        while (!pending.isEmpty() && ++visited <= 64) {
            File candidate = pending.remove();
            File exe = executable(candidate);
            if (exe.isFile()) {
                validate(candidate, exe, repairSource);
                return candidate;
            }
            File[] children = candidate.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Only real subdirectories are queued: no symbolic links, canonically inside
                    // root, fewer than 4 name levels below it, and not dot-prefixed.
                    if (child.isDirectory()
                            && !Files.isSymbolicLink(child.toPath())
                            && child.getCanonicalPath().startsWith(rootPath)
                            && child.toPath().getNameCount() - root.toPath().getNameCount() < 4
                            && !child.getName().startsWith(".")) {
                        pending.add(child);
                    }
                }
            }
        }
        throw new IOException("No complete WoW client found. Select the folder containing the game executable and Data.");
    }
}
