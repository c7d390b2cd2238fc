/*
 * Makes the packaged Wine modules refer to the rootfs through a short link under filesDir. It
 * first checks where the rootfs is, then creates or confirms the link, then builds a replacement
 * field of exactly the packaged path's width. For each module it reads the bytes, reverses any
 * earlier rewrite, checks the SHA-256 digest and writes the rewritten bytes back atomically.
 * Because prepare is synchronized, concurrent calls run one after another.
 */
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Points a short profile-local symlink at the packaged rootfs and rewrites the
 * packaged rootfs path inside known Wine modules to that link, padded to the
 * same fixed-width field. The rewrite is idempotent and fails on any module
 * whose content does not match a known version.
 */
public final class WineProfilePaths {
    /**
     * Each row holds the path relative to the rootfs, then two accepted lowercase SHA-256 digests
     * of the module in its unrewritten form.
     */
    private static final String[][] MODULES = {
        {
            "opt/wine/bin/wineserver",
            "5714013c4b56a6ae3ead3c95b9316f0c72859e249f3766999443bdb6f58d8292",
            "90bd67f941efcd1938641e8efc13b0304fb8f07cd4e725ea03b3a31abf136564"
        },
        {
            "opt/wine/lib/wine/x86_64-unix/ntdll.so",
            "e9149e501301a6a716e86b9777ff8d1dbb6e54e25fa635c986de77f43e7fc3cf",
            "4c8147c8a90a9dfe7024c9c8094017ebd591584e46ecd72cb6b9f8eb9ea22d86"
        },
        {
            "opt/wine/lib/wine/x86_64-unix/nsiproxy.so",
            "2fc475abc211c1c681ccd293dfa70b135ef2556cd2bf8914b424609a2a820ef2",
            "46c12c70dc8c1cdb66c0cfe6929d74bf5a372a3492295814a0b261d59f1b33a0"
        }
    };

    public static synchronized void prepare(File filesDir, File rootfsDir, String packageName)
            throws IOException {
        Path link = filesDir.toPath().resolve("r");
        // Canonical forms resolve symlinks and dot segments, so any spelling of
        // filesDir/files/rootfs passes.
        if (!rootfsDir.getCanonicalFile().equals(new File(filesDir, "files/rootfs").getCanonicalFile()))
            throw new IOException("Unexpected classic Wine root");

        try {
            Files.createSymbolicLink(link, rootfsDir.toPath());
        } catch (FileAlreadyExistsException error) {
            // A link left by an earlier call is reused. Any other entry named r, or a link to
            // somewhere else, aborts.
            if (!Files.isSymbolicLink(link) || !Files.isSameFile(link, rootfsDir.toPath()))
                throw new IOException("Wine profile directory is in use", error);
        }

        byte[] packagedPath = ("/data/data/" + packageName + "/files/rootfs").getBytes(StandardCharsets.UTF_8);
        byte[] profilePath = link.toString().getBytes(StandardCharsets.UTF_8);
        // The field width must not change, or offsets inside the module would shift. With package
        // a.b, the packaged path is 11+3+13 = 27 bytes; a 4-byte link path such as /x/r is padded
        // with 23 slashes.
        if (profilePath.length > packagedPath.length)
            throw new IOException("Wine profile path exceeds the packaged field");
        byte[] profileField = Arrays.copyOf(profilePath, packagedPath.length);
        Arrays.fill(profileField, profilePath.length, profileField.length, (byte) '/');

        // Taking the real root lets the later toRealPath comparison reject modules reached through
        // a symlinked directory.
        Path root = rootfsDir.toPath().toRealPath();
        for (String[] definition : MODULES) {
            Path module = root.resolve(definition[0]);
            // 2 << 20 is 2,097,152 bytes, which bounds the whole-file read below.
            if (!Files.isRegularFile(module, LinkOption.NOFOLLOW_LINKS)
                    || !module.toRealPath().equals(module) || Files.size(module) > (2 << 20))
                throw new IOException("Invalid packaged Wine module: " + definition[0]);
            byte[] bytes = Files.readAllBytes(module);
            // Restore an already patched module to its packaged form so the digest can be checked
            int profileCount = replace(bytes, profileField, packagedPath);
            String digest = sha256(bytes);
            boolean original = digest.equals(definition[1]);
            if (!original && !digest.equals(definition[2]))
                throw new IOException("Unexpected Wine module version: " + definition[0]);
            // A nonzero count means the module was already rewritten and its restored form
            // verified, so it is left unchanged on disk.
            if (profileCount != 0) continue;
            if (replace(bytes, packagedPath, profileField) == 0)
                throw new IOException("Missing Wine profile field: " + definition[0]);
            // The temp file sits in the module's own directory, so the atomic move stays on one
            // filesystem. The copied permissions keep the executable bits.
            Path temp = Files.createTempFile(module.getParent(), ".imito-profile-", ".tmp");
            try {
                Files.write(temp, bytes);
                Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(module));
                Files.move(temp, module, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp path is gone and this does nothing. After a
                // failure it removes the leftover file.
                Files.deleteIfExists(temp);
            }
        }
    }

    /**
     * Rewrites in place, scanning left to right, and returns the match count. Callers pass from
     * and to of equal, nonzero length. With bytes aaaa and from aa, it matches at 0 and 2, giving
     * 2.
     */
    static int replace(byte[] bytes, byte[] from, byte[] to) {
        int replaced = 0;
        for (int index = 0; index <= bytes.length - from.length; index++) {
            if (bytes[index] != from[0]) continue;
            int matched = 1;
            while (matched < from.length && bytes[index + matched] == from[matched]) matched++;
            if (matched != from.length) continue;
            System.arraycopy(to, 0, bytes, index, to.length);
            // Matches never overlap. The minus one offsets the loop's own increment.
            index += from.length - 1;
            replaced++;
        }
        return replaced;
    }

    /**
     * Builds 64 lowercase hex characters, two per byte, in the same format as MODULES.
     */
    private static String sha256(byte[] bytes) {
        try {
            var builder = new StringBuilder(64);
            // The sign extension from the byte does no harm because & 15 masks it off. For
            // example, byte -1 gives ff.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
                builder.append(Character.forDigit(value >>> 4 & 15, 16))
                        .append(Character.forDigit(value & 15, 16));
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }
}
