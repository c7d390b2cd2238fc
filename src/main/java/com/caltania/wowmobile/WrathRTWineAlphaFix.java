/*
 * Replaces three bytes in wined3d.dll for one 64-bit and one 32-bit build, either in a prefix's
 * windows directories or in the Wine builtin module directories, accepting only files whose size,
 * SHA-256 and surrounding bytes match a known build. For each directory prepareOne rebuilds the
 * unpatched image, undoing recognised earlier patched states, saves a verified backup, builds the
 * patched image and checks its expected hash. It then writes that image to a temporary file and
 * atomically moves it over the target. The 32-bit image also passes through
 * WrathRTWineBufferGuard, and every outcome comes back as a Result per directory instead of an
 * exception.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;

/** Applies a verified alpha byte patch to known wined3d.dll builds. */
public final class WrathRTWineAlphaFix {
    /**
     * Only APPLIED follows a completed move onto the target; every other value is returned without
     * that move having happened.
     */
    public enum Result {
        APPLIED,
        ALREADY_APPLIED,
        MISSING,
        UNKNOWN_BUILD,
        UNSAFE_PATH,
        BACKUP_CONFLICT,
        SOURCE_CHANGED,
        IO_FAILURE
    }

    /**
     * Holds one Result for the 64-bit module and one for the 32-bit module.
     */
    public static final class Report {
        public final Result system32;
        public final Result syswow64;

        private Report(Result system32, Result syswow64) {
            this.system32 = system32;
            this.syswow64 = syswow64;
        }
    }

    /**
     * Describes one known build: file size, patch offset, a context window checked before
     * patching, and hashes of the unpatched file, an earlier patched state and the expected
     * patched output.
     */
    private static final class Spec {
        final String directory;
        final int size;
        final int offset;
        final int contextOffset;
        final byte[] originalHash;
        final boolean bufferGuard;
        final byte[] previousHash;
        final byte[] patchedHash;
        final int patchedSize;
        final byte[] context;

        Spec(String directory, int size, int offset, int contextOffset,
             String originalHash, String previousHash, String context) {
            this.directory = directory;
            this.size = size;
            this.offset = offset;
            this.contextOffset = contextOffset;
            this.originalHash = hex(originalHash);
            // Only the syswow64 spec uses the buffer guard; its patched output has its own hash
            // and is 4096 bytes larger than the source (3198976 vs 3194880), while for system32
            // the patched output must hash to previousHash at the unchanged size.
            this.bufferGuard = directory.equals("syswow64");
            this.previousHash = hex(previousHash);
            this.patchedHash = hex(bufferGuard
                    ? "67aa1f16a90d278b29b2be65ab018c778b2a1f7f04e1b30d16adc7e17956160e"
                    : previousHash);
            this.patchedSize = bufferGuard ? 3198976 : size;
            this.context = hex(context);
        }
    }

    private static final byte[] ORIGINAL_BYTES = {
            15, -107, -63          // setne cl
    };
    private static final byte[] PATCHED_BYTES = {
            -79, 0, -112           // mov cl, 0 ; nop
    };

    /**
     * The context window begins 48 bytes before the patch offset, so matching it also pins the
     * bytes around the patch site.
     */
    private static final Spec X64 = new Spec(
            "system32", 2969600, 1483089, 1483041,
            "fb44aedf3690bfe0a0cc2ac6643a764eb8d785040fac63a5815585918d139a55",
            "40e1fae8ee2c0a416cfa803994ead5791ec92c3c38609ffdda38f1cefa609e05",
            "448b83b806000031c98b442440448963548b942488000000448b8be00400004585c0448b9394040000448b9bf00400000f95c183e001448ba35c050000448bab4c04000001c9");

    /**
     * Here the context window begins 25 bytes before the patch offset.
     */
    private static final Spec X86 = new Spec(
            "syswow64", 3194880, 1536756, 1536731,
            "d678bb939547d2b7f14b177f7af483ac3e7bda11656d4d4ed3bf71173876"
                    + "cd64",
            "f22be0975352b8f2dcd0445d4627f8ec459188ab78f5825525d2e35f037"
                    + "62c6b",
            "31c98b45988b55e08973548bb38806000085f68bb3b00400000f95c183e00101c909c189d083e00c09c831c985f6");

    /**
     * Static synchronization keeps two calls in this process from patching the same files at once;
     * a null root reports UNSAFE_PATH for both directories.
     */
    public static synchronized Report prepare(File wineRoot) {
        if (wineRoot == null) {
            return new Report(Result.UNSAFE_PATH, Result.UNSAFE_PATH);
        }
        return new Report(prepareOne(wineRoot, ".wine/drive_c/windows/system32", X64),
                prepareOne(wineRoot, ".wine/drive_c/windows/syswow64", X86));
    }

    /**
     * Same procedure, aimed at the builtin module directories under opt/wine instead of the
     * prefix's windows directories.
     */
    public static synchronized Report prepareBuiltins(File wineRoot) {
        if (wineRoot == null) {
            return new Report(Result.UNSAFE_PATH, Result.UNSAFE_PATH);
        }
        return new Report(
                prepareOne(wineRoot, "opt/wine/lib/wine/x86_64-windows", X64),
                prepareOne(wineRoot, "opt/wine/lib/wine/i386-windows", X86));
    }

    private static Result prepareOne(File wineRoot, String relative, Spec spec) {
        Path target = null;
        Path temporary = null;
        try {
            // Resolving the root to its real path lets safeDirectories check every component below
            // it; a missing root throws and becomes IO_FAILURE.
            Path baseReal = wineRoot.toPath().toRealPath();
            Path directory = baseReal.resolve(relative);
            // A missing or symlinked directory along the way gives UNSAFE_PATH, not MISSING;
            // MISSING is only for an absent dll inside a proper directory.
            if (!safeDirectories(baseReal, directory)) return Result.UNSAFE_PATH;
            target = directory.resolve("wined3d.dll");
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return Result.MISSING;
            if (!plainFile(target)) return Result.UNSAFE_PATH;

            long fileSize = Files.size(target);
            // Both accepted sizes are int constants, so the cast below cannot truncate; for
            // system32 the two sizes are equal.
            if (fileSize != spec.size && fileSize != spec.patchedSize) return Result.UNKNOWN_BUILD;
            int size = (int) fileSize;
            byte[] current = readExact(target, size);
            // currentHash is taken before base, which starts as the same array, is edited in
            // place, and it is used at the end to confirm the target was not altered meanwhile.
            byte[] currentHash = hash(current);
            if (Arrays.equals(currentHash, spec.patchedHash)) return Result.ALREADY_APPLIED;
            byte[] base = current;
            byte[] previousRelease = hex(
                    "89fe49b8ae1f6f2953d5b461c6b77443e8c5fe71266a2568ec19a424b1c74f06");
            // A 32-bit file matching previousRelease first goes through
            // WrathRTWineBufferGuard.removePreviousGuard, and the result then faces the checks
            // below.
            if (spec.bufferGuard && Arrays.equals(currentHash, previousRelease)) {
                base = WrathRTWineBufferGuard.removePreviousGuard(base);
            }
            // A 32-bit image hashing to previousHash gets ORIGINAL_BYTES written back at the patch
            // site, so the original-hash check can then accept it.
            if (spec.bufferGuard && Arrays.equals(hash(base), spec.previousHash)) {
                System.arraycopy(ORIGINAL_BYTES, 0, base, spec.offset, ORIGINAL_BYTES.length);
            }
            // All three checks must pass, so an unknown build exits before anything is written.
            if (!Arrays.equals(hash(base), spec.originalHash)
                    || !matches(base, spec.offset, ORIGINAL_BYTES)
                    || !matches(base, spec.contextOffset, spec.context)) {
                return Result.UNKNOWN_BUILD;
            }

            Path backup = directory.resolve(".wrathrt-wined3d-alpha-original.dll");
            // An existing backup is accepted only if it is a plain file with exactly the original
            // size and hash.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
                if (!isKnownFile(backup, spec.size, spec.originalHash)) {
                    return Result.BACKUP_CONFLICT;
                }
            } else {
                // Exclusive creation preserves an existing proven backup.
                try (FileChannel output = FileChannel.open(backup,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE)) {
                    ByteBuffer buffer = ByteBuffer.wrap(base);
                    while (buffer.hasRemaining()) output.write(buffer);
                    // force flushes the backup to storage, and the check below reads it back
                    // before the target is touched.
                    output.force(true);
                }
                if (!isKnownFile(backup, spec.size, spec.originalHash)) {
                    return Result.BACKUP_CONFLICT;
                }
            }

            // The patched image is built on a copy so base stays identical to the backup.
            byte[] replacement = base.clone();
            System.arraycopy(PATCHED_BYTES, 0, replacement, spec.offset, PATCHED_BYTES.length);
            if (spec.bufferGuard) {
                replacement = WrathRTWineBufferGuard.apply(replacement);
            }
            // Any mismatch with the expected patched hash stops here, before the target is
            // touched.
            if (!Arrays.equals(hash(replacement), spec.patchedHash)) {
                return Result.UNKNOWN_BUILD;
            }

            // The target's modification time and POSIX permissions are copied onto the replacement
            // so the swap keeps them.
            FileTime modifiedAt = Files.getLastModifiedTime(target, LinkOption.NOFOLLOW_LINKS);
            Set<PosixFilePermission> permissions = null;
            try {
                permissions = Files.getPosixFilePermissions(target, LinkOption.NOFOLLOW_LINKS);
            } catch (UnsupportedOperationException ignored) {
                // POSIX permissions are unavailable on this file system.
            }
            // Creating the temporary file in the target's directory keeps the later ATOMIC_MOVE
            // within one file system.
            temporary = Files.createTempFile(directory, ".wrathrt-alpha-", ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                output.write(replacement);
                // sync flushes the bytes before they are read back and verified.
                output.getFD().sync();
            }
            if (!isKnownFile(temporary, spec.patchedSize, spec.patchedHash)) {
                return Result.IO_FAILURE;
            }
            if (permissions != null) Files.setPosixFilePermissions(temporary, permissions);
            Files.setLastModifiedTime(temporary, modifiedAt);

            // Rechecks the directory chain and that the target still has the size and hash read at
            // the start; if either differs nothing is replaced.
            if (!safeDirectories(baseReal, directory)
                    || !isKnownFile(target, size, currentHash)) {
                return Result.SOURCE_CHANGED;
            }
            // If the atomic replace is unsupported or fails, the IOException yields IO_FAILURE and
            // finally deletes the temporary file.
            Files.move(temporary, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // Cleared so finally does not delete the file that is now the target.
            temporary = null;
            return Result.APPLIED;
        } catch (IOException | SecurityException | UnsupportedOperationException ignored) {
            return Result.IO_FAILURE;
        } finally {
            // Never remove the caller-owned output, only this call's temporary.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException | SecurityException ignored) {
                    // Best-effort cleanup after an already clear result.
                }
            }
        }
    }

    /**
     * Walks each component from the real root down to candidate and rejects any that is not a
     * directory or is a symbolic link; for system32 it checks .wine, drive_c, windows and system32
     * in turn.
     */
    private static boolean safeDirectories(Path real, Path candidate) {
        Path current = real;
        for (Path part : real.relativize(candidate)) {
            current = current.resolve(part);
            if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the entry itself without following links, so a symlink to a regular file is rejected.
     */
    private static boolean plainFile(Path path) {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(path);
    }

    /**
     * Combines the plain-file, exact-size and SHA-256 checks; readExact also fails if the size
     * changes during the read.
     */
    private static boolean isKnownFile(Path path, int expectedSize, byte[] expectedHash)
            throws IOException {
        if (!plainFile(path) || Files.size(path) != expectedSize) return false;
        return Arrays.equals(hash(readExact(path, expectedSize)), expectedHash);
    }

    /**
     * Fills exactly size bytes, then insists on end of file; a shorter or longer file throws
     * IOException, which callers report as IO_FAILURE.
     */
    private static byte[] readExact(Path path, int size) throws IOException {
        byte[] data = new byte[size];
        try (FileInputStream input = new FileInputStream(path.toFile())) {
            int offset = 0;
            while (offset < size) {
                int read = input.read(data, offset, size - offset);
                if (read < 0) throw new IOException("Module size changed");
                offset += read;
            }
            if (input.read() != -1) throw new IOException("Module size changed");
        }
        return data;
    }

    private static boolean matches(byte[] data, int offset, byte[] expected) {
        // The bounds check keeps the comparison inside data; an offset that would overrun simply
        // does not match.
        if (offset < 0 || offset > data.length - expected.length) return false;
        for (int index = 0; index < expected.length; ++index) {
            if (data[offset + index] != expected[index]) return false;
        }
        return true;
    }

    private static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch marks an
            // impossible state.
            throw new AssertionError(e);
        }
    }

    /**
     * Parses pairs of hex digits into bytes; integer division drops an odd trailing digit.
     */
    private static byte[] hex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; ++index) {
            int offset = index * 2;
            result[index] = (byte) Integer.parseInt(value.substring(offset, offset + 2), 16);
        }
        return result;
    }
}
