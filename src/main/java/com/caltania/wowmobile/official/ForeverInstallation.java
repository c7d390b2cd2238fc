/*
 * Recognizes, validates and locates a Forever game installation on disk. looksLike is a cheap
 * marker test, and inspectExisting accepts a folder whose .build.info parses for any known region
 * even when no usable client is present. inspect is stricter: it requires the given region, the
 * game and Data folders, a non-empty build config file and a structurally valid ARM64 executable.
 * Every derived path goes through contained, which canonicalizes it and rejects anything leaving
 * the root. The PE helpers read little-endian headers directly, and installedLauncher uses the
 * looser completeExecutable plus a digest check to pick a Battle.net launcher inside a Wine
 * rootfs.
 */
package com.caltania.wowmobile.official;

import com.caltania.wowmobile.PublicClientValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A local Forever installation described by Blizzard's metadata.
 * Recognizing a folder and making it runnable are separate checks.
 */
public final class ForeverInstallation {
    /**
     * Canonical folder holding .build.info and Data; a selected _forever_ folder is replaced by
     * its parent.
     */
    public final File root;
    public final File gameDirectory;
    /**
     * Null when inspectExisting recognized the folder but full validation through inspect failed.
     */
    public final File executable;
    public final BlizzardPatchCatalog.Build build;

    private ForeverInstallation(File root, File gameDirectory, File executable,
                                BlizzardPatchCatalog.Build build) {
        this.root = root;
        this.gameDirectory = gameDirectory;
        this.executable = executable;
        this.build = build;
    }

    /**
     * Lightweight recognition of a Forever folder. This never throws.
     */
    public static boolean looksLike(File candidate) {
        // Any one marker suffices: the folder is itself named _forever_, holds a .build.info file,
        // or holds a _forever_ subfolder. Only existence checks touch the disk.
        return candidate != null && ("_forever_".equals(candidate.getName())
            || new File(candidate, ".build.info").isFile()
            || new File(candidate, "_forever_").isDirectory());
    }

    /**
     * Returns the installation for a selected folder, or null when the folder
     * should not be used as this installation.
     */
    public static ForeverInstallation forSelection(File selected, File launcherExe)
        throws IOException {
        if (!looksLike(selected)) return null;
        ForeverInstallation result;
        try {
            result = inspectExisting(selected);
        } catch (IOException e) {
            // For a folder not named _forever_ while the launcher exists, a failed inspection
            // means the folder is something else, so null is returned instead of an error;
            // otherwise the inspection error propagates.
            if (!"_forever_".equals(selected.getName()) && launcherExe.isFile()) {
                return null;
            }
            throw e;
        }
        // A recognized folder with no validated client that passes PublicClientValidator against
        // the launcher is treated as another client and rejected with null; a validator failure
        // keeps the Forever result.
        if (result.executable == null && !"_forever_".equals(selected.getName())
            && launcherExe.isFile()) {
            try {
                PublicClientValidator.validate(selected, launcherExe);
                return null;
            } catch (IOException ignored) {
                // Not a valid client folder; keep the inspected installation.
            }
        }
        return result;
    }

    public static ForeverInstallation inspectExisting(File selected) throws IOException {
        if (selected == null) {
            throw new IOException("Choose the World of Warcraft folder containing .build.info and Data.");
        }
        // Canonicalizing first resolves links and relative parts, so the name test and every later
        // containment check work on the real location.
        File root = selected.getCanonicalFile();
        if ("_forever_".equals(root.getName())) root = root.getParentFile();
        if (root == null || !root.isDirectory()) {
            throw new IOException("The selected Forever folder is unavailable. Reconnect its storage and try again.");
        }
        byte[] metadata = readSmall(contained(root, ".build.info"));
        BlizzardPatchCatalog.Build build = null;
        // Regions are tried in this fixed order and the first that parses wins; metadata valid for
        // both us and kr, for example, yields us.
        for (String candidate : new String[]{"eu", "us", "kr", "tw", "cn"}) {
            try {
                build = BlizzardPatchCatalog.readInstalled(metadata, candidate);
                break;
            } catch (IOException ignored) {
                // Try the next region.
            }
        }
        if (build == null) {
            throw new IOException("This folder does not contain recognized WoW Forever data. Choose the World of Warcraft folder containing .build.info and Data.");
        }
        File foreverDirectory = contained(root, "_forever_");
        File data = contained(root, "Data");
        if (!data.isDirectory()) {
            throw new IOException("Forever's Data folder is missing. Choose the complete installation folder.");
        }
        // The result is discarded; the call only throws when the build config path would leave the
        // root. It assumes buildKey has at least four characters, so a key abcd12 maps to
        // Data/config/ab/cd/abcd12.
        contained(root, "Data/config/" + build.buildKey.substring(0, 2)
            + "/" + build.buildKey.substring(2, 4) + "/" + build.buildKey);
        // Called only for its exceptions: an unreadable game directory or two case-variant client
        // names abort recognition, while an absent client does not.
        findExecutable(foreverDirectory);

        File executable = null;
        try {
            // Full validation with the detected region; any failure leaves executable null rather
            // than rejecting the folder.
            executable = inspect(root, build.region).executable;
        } catch (IOException ignored) {
            // The executable may still be missing.
        }
        return new ForeverInstallation(root, foreverDirectory, executable, build);
    }

    public static ForeverInstallation inspect(File selected, String region) throws IOException {
        if (selected == null) throw new IOException("No Forever folder selected.");
        File root = selected.getCanonicalFile();
        if ("_forever_".equals(root.getName())) root = root.getParentFile();
        if (root == null || !root.isDirectory()) {
            throw new IOException("The Forever installation folder is unavailable.");
        }

        byte[] metadata = readSmall(contained(root, ".build.info"));
        // Unlike inspectExisting, a region the metadata does not cover fails immediately.
        BlizzardPatchCatalog.Build build = BlizzardPatchCatalog.readInstalled(metadata, region);
        File foreverDirectory = contained(root, "_forever_");
        File data = contained(root, "Data");
        if (!foreverDirectory.isDirectory() || !data.isDirectory()) {
            throw new IOException("Forever's game or CASC data folder is missing. Continue setup in Battle.net.");
        }

        File config = contained(root, "Data/config/"
            + build.buildKey.substring(0, 2) + "/" + build.buildKey.substring(2, 4)
            + "/" + build.buildKey);
        // A zero-length config file counts as missing.
        if (!config.isFile() || config.length() == 0) {
            throw new IOException("Forever's active build configuration is missing. Repair it in Battle.net.");
        }
        File executable = findExecutable(foreverDirectory);
        if (executable == null) {
            throw new IOException("The Windows ARM64 Forever client is not installed.");
        }
        validateArm64Executable(executable);
        return new ForeverInstallation(root, foreverDirectory, executable, build);
    }

    /** Reject every user folder that overlaps a real client or data tree. */
    public static void requireIndependentRoot(File selected, Iterable<File> protectedRoots)
        throws IOException {
        if (selected == null) throw new IOException("No Forever installation location selected.");
        File root = selected.getCanonicalFile();
        // A path with no parent is a filesystem root and is refused before any comparison.
        if (root.getParentFile() == null) {
            throw new IOException("A storage root cannot be a game installation.");
        }
        for (File protectedRoot : protectedRoots) {
            if (protectedRoot == null) continue;
            File canonical = protectedRoot.getCanonicalFile();
            // Overlap is tested both ways, so the selection may neither sit inside a protected
            // tree nor contain one.
            if (contains(root, canonical) || contains(canonical, root)) {
                throw new IOException("Forever needs a separate folder outside your existing clients.");
            }
        }
        // Even a folder outside every protected root is refused if it directly holds another
        // client's marker files.
        if (new File(root, "Wow.exe").exists() || new File(root, "realmlist.wtf").exists()) {
            throw new IOException("This folder already contains another WoW client.");
        }
    }

    private static boolean contains(File root, File child) {
        // Path.startsWith compares whole name elements, so /a/bc is not inside /a/b; both paths
        // need to be canonical for the result to mean real containment.
        return child.toPath().startsWith(root.toPath());
    }

    private static File contained(File root, String child) throws IOException {
        // Canonicalizing resolves .. and symbolic links before the test, so Data/../.. or a link
        // leading out of root is rejected; a child that resolves to root itself is rejected too.
        File target = new File(root, child).getCanonicalFile();
        if (!contains(root, target) || target.equals(root)) {
            throw new IOException("A game path points outside its installation.");
        }
        return target;
    }

    /** Finds the single ARM64 client executable, or null when absent. */
    static File findExecutable(File foreverDirectory) throws IOException {
        foreverDirectory = foreverDirectory.getCanonicalFile();
        if (!foreverDirectory.isDirectory()) return null;
        File official = null;
        File[] children = foreverDirectory.listFiles();
        if (children == null) throw new IOException("Cannot read the Forever game directory.");
        for (File child : children) {
            // Matching ignores case, so Wow-arm64.exe and WOW-ARM64.EXE together are ambiguous and
            // throw instead of one being picked.
            if ("Wow-arm64.exe".equalsIgnoreCase(child.getName())) {
                if (official != null) throw new IOException("Multiple ARM64 executable names found.");
                official = contained(foreverDirectory, child.getName());
            }
        }
        return official;
    }

    private static byte[] readSmall(File metadata) throws IOException {
        // The 1 MiB limit is checked against the reported length here and again while reading, in
        // case the file grows in between.
        if (!metadata.isFile() || metadata.length() > 1024L * 1024L) {
            throw new IOException("Missing or oversized .build.info.");
        }
        try (FileInputStream input = new FileInputStream(metadata);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Written as size > limit - read so the comparison cannot overflow; for example,
                // 1048000 bytes held plus an 8192-byte read gives 1048000 > 1040384 and throws.
                if (output.size() > (1024 * 1024) - read) {
                    throw new IOException("Build metadata grew beyond its permitted size.");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Strict PE check for the client: an MZ header, a PE signature with the ARM64 machine type, an
     * executable non-DLL image with a PE32+ optional header, and every section's raw data inside
     * the file after the section table. Any mismatch throws the same invalidExe error.
     */
    public static void validateArm64Executable(File executable) throws IOException {
        if (!executable.isFile() || executable.length() < 512L) {
            throw new IOException("The Forever executable is missing or incomplete.");
        }
        try (RandomAccessFile file = new RandomAccessFile(executable, "r")) {
            if (readUInt16(file) != 0x5A4D) {
                throw invalidExe();
            }
            file.seek(0x3C);
            long pe = readUInt32(file);
            // The PE header offset read at 0x3C must point past the 64-byte DOS header, lie within
            // the first MiB, and leave room for the 24-byte signature and file header.
            if (pe < 0x40 || pe > 1024L * 1024L || pe > file.length() - 24) {
                throw invalidExe();
            }
            file.seek(pe);
            if (readUInt32(file) != 0x4550 || readUInt16(file) != 0xAA64) {
                throw invalidExe();
            }
            int sections = readUInt16(file);
            file.seek(pe + 20);
            int optionalSize = readUInt16(file);
            int characteristics = readUInt16(file);
            // 0x2000 is the DLL flag and 0x0002 the executable-image flag; 0x70, or 112 bytes, is
            // the smallest PE32+ optional header that reaches the data directory count.
            if ((characteristics & 0x2000) != 0 || (characteristics & 0x0002) == 0
                || sections < 1 || sections > 96
                || optionalSize < 0x70) throw invalidExe();
            // The section table follows the 24-byte signature and file header plus the optional
            // header, with 40 bytes per entry; pe 0x80, an optional header of 0xF0 and 5 sections
            // give a table from 0x188 to 0x250.
            long sectionTable = pe + 24 + optionalSize;
            long sectionTableEnd = sectionTable + sections * 40L;
            if (sectionTableEnd > file.length()) {
                throw invalidExe();
            }
            file.seek(pe + 24);
            if (readUInt16(file) != 0x020B) {
                throw invalidExe();
            }
            for (int index = 0; index < sections; index++) {
                long section = sectionTable + index * 40L;
                // Offset 16 of a section header holds SizeOfRawData and then PointerToRawData.
                // Sections with no raw data are skipped; the others must start after the table and
                // fit in the file, with the size compared by subtraction to avoid overflow.
                file.seek(section + 16);
                long rawSize = readUInt32(file);
                long rawPointer = readUInt32(file);
                if (rawSize != 0 && (rawPointer < sectionTableEnd
                    || rawPointer > file.length() || rawSize > file.length() - rawPointer)) {
                    throw invalidExe();
                }
            }
        }
    }

    /**
     * Tries Program Files (x86) before Program Files and returns the first Battle.net.exe that is
     * a complete PE and not the known stub, or null when neither qualifies.
     */
    static File installedLauncher(File rootfs) {
        for (String programFiles : new String[]{"Program Files (x86)", "Program Files"}) {
            File launcher = new File(rootfs, "drive_c/" + programFiles + "/Battle.net/Battle.net.exe");
            if (!completeExecutable(launcher)) continue;
            // Skip the known incomplete bootstrap stub.
            if (incompleteKnownBootstrap(launcher,
                "7e7c2501ebe31cfa872e4b97f511ae03fc783b79494c5c840cab8896b07f4a4d")) continue;
            return launcher;
        }
        return null;
    }

    /**
     * True only when nothing beside the launcher shows an installed client, meaning no non-empty
     * battle.net.dll next to it or in a Battle.net.<digits> subfolder, and the launcher's SHA-256
     * equals fullSha256. Every unreadable or unusual case returns false, so the launcher is then
     * accepted.
     */
    static boolean incompleteKnownBootstrap(File launcher, String fullSha256) {
        File parent = launcher.getParentFile();
        File[] children = parent == null ? null : parent.listFiles();
        // A missing or unreadable folder, or one with more than 256 entries, is not examined and
        // counts as not the stub.
        if (children == null || children.length > 256) return false;
        if (new File(parent, "battle.net.dll").length() > 0) return false;
        for (File child : children) {
            if (child.isDirectory() && child.getName().matches("(?i)Battle\\.net\\.[0-9]+")
                && (new File(child, "battle.net.dll").length() > 0
                    || new File(child, "Battle.net.exe").length() > 0)) {
                return false;
            }
        }
        // Only files up to 4 MiB are hashed; the running total also stops a file that grows while
        // it is being read.
        if (launcher.length() <= 0 || launcher.length() > 4L * 1024L * 1024L) return false;
        try (FileInputStream input = new FileInputStream(launcher)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int total = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 4 * 1024 * 1024) return false;
                digest.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so fullSha256 must be lowercase to
            // match.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return fullSha256.equals(actual.toString());
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return false;
        }
    }

    /**
     * A looser check than validateArm64Executable that accepts x86, x64 or ARM64 executables. It
     * bounds-checks the section table, one data directory entry and each section's raw data. Any
     * read failure means false rather than an exception.
     */
    static boolean completeExecutable(File executable) {
        if (!executable.isFile()) return false;
        try (RandomAccessFile file = new RandomAccessFile(executable, "r")) {
            long length = file.length();
            if (readUInt16(file) != 0x5A4D) return false;
            file.seek(0x3C);
            long pe = readUInt32(file);
            if (pe < 0x40 || pe > length - 24) return false;
            file.seek(pe);
            if (readUInt32(file) != 0x4550) return false;
            int machine = readUInt16(file);
            int sections = readUInt16(file);
            if (sections == 0 || sections > 96
                || (machine != 0x014C && machine != 0x8664 && machine != 0xAA64)) {
                return false;
            }

            file.seek(pe + 20);
            int optionalHeaderSize = readUInt16(file);
            int characteristics = readUInt16(file);
            // DLL is a loadable PE, not the Battle.net executable we launch directly.
            if ((characteristics & 0x2000) != 0
                || (characteristics & 0x0002) == 0) {
                return false;
            }

            long optional = pe + 24;
            long sectionTable = optional + optionalHeaderSize;
            if (sectionTable + sections * 40L > length) return false;

            file.seek(optional);
            int optionalMagic = readUInt16(file);
            // x86 (0x014C) must carry the PE32 magic 0x010B, while both 64-bit machines need PE32+
            // 0x020B.
            if (optionalMagic != (machine == 0x014C ? 0x010B : 0x020B)) {
                return false;
            }
            // 96 or 112 bytes reach the end of NumberOfRvaAndSizes, so the dword just before that
            // point is the directory count read next.
            int requiredBeforeImports = optionalMagic == 0x010B ? 96 : 112;
            if (optionalHeaderSize < requiredBeforeImports) return false;

            file.seek(optional + requiredBeforeImports - 4L);
            long directories = readUInt32(file);
            // More than four directories means entry index 4 exists; it sits 32 bytes into the
            // 8-byte-per-entry array, and a non-empty entry must have a nonzero address and end
            // within the file length.
            if (directories > 4) {
                // Check the import directory bounds.
                if (optionalHeaderSize < requiredBeforeImports + 40) return false;
                file.seek(optional + requiredBeforeImports + 32);
                long importAddress = readUInt32(file);
                long importSize = readUInt32(file);
                if (importSize > 0 && (importAddress == 0 || importAddress + importSize > length)) {
                    return false;
                }
            }

            for (int index = 0; index < sections; index++) {
                long section = sectionTable + index * 40L;
                file.seek(section + 16);
                long rawSize = readUInt32(file);
                long rawPointer = readUInt32(file);
                // Unlike the strict check, raw data may overlap the headers as long as it is
                // non-null and ends inside the file.
                if (rawSize > 0 && (rawPointer == 0 || rawPointer + rawSize > length)) {
                    return false;
                }
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static int readUInt16(RandomAccessFile file) throws IOException {
        // Little-endian, low byte first: bytes 4D 5A read as 0x5A4D.
        return file.readUnsignedByte() | (file.readUnsignedByte() << 8);
    }

    private static long readUInt32(RandomAccessFile file) throws IOException {
        // Joining as an int and then calling toUnsignedLong keeps values with the top bit set
        // positive, so 0x80000000 stays 2147483648.
        return Integer.toUnsignedLong(readUInt16(file) | (readUInt16(file) << 16));
    }

    private static IOException invalidExe() {
        return new IOException("Forever requires a complete Windows ARM64 executable for this runtime.");
    }
}
