/*
 * Extracts two addon folders from a bundled zip asset into the game's Interface/AddOns folder. A
 * marker file stores the bundled package digest. If the marker matches, only files that the
 * bundled manifest lists as absent or of the wrong size are extracted again; otherwise every entry
 * is extracted. The marker is written last, so an interrupted install runs again next time. Every
 * file is written through a temporary file and a move.
 */
package com.caltania.wowmobile.official;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ForeverTouchInstaller {
    static void install(AssetManager assets, File install) throws IOException {
        // The folder is canonicalized before the containment check, so links and ".." in its path
        // are resolved first.
        File addons = new File(install, "Interface/AddOns").getCanonicalFile();
        if (!addons.toPath().startsWith(install.getCanonicalFile().toPath()))
            throw new IOException("Forever addon folder points outside the game.");
        String digest;
        try (InputStream stream = assets.open("wrathrt/forever/touch.sha256")) {
            // At most 128 bytes are read. After trimming, the text must be exactly 64 lowercase
            // hex characters.
            digest = new String(read(stream, 128), StandardCharsets.US_ASCII).trim();
        }
        if (!digest.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid Forever touch package.");

        File digestFile = new File(addons, ".imito-forever-touch");
        // The length check keeps an oversized marker from being read into memory.
        boolean unchanged = digestFile.isFile() && digestFile.length() == 64
                && digest.equals(new String(Files.readAllBytes(digestFile.toPath()), StandardCharsets.US_ASCII));
        Set<String> missing = null;
        if (unchanged) {
            missing = missingOrTruncated(assets, addons);
            if (missing.isEmpty()) return;
        }
        if (!addons.isDirectory() && !addons.mkdirs())
            throw new IOException("Cannot create Forever addon folder.");
        int entries = 0, total = 0;
        try (ZipInputStream zip = new ZipInputStream(assets.open("wrathrt/forever/touch.zip"))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Every entry is checked before the repair-mode skip, so one bad entry anywhere in
                // the zip aborts the install.
                if (entry.isDirectory() || (!name.startsWith("WoWImito/") && !name.startsWith("ImitoTouchUI/"))
                        || name.contains("..") || name.contains("\\") || name.contains(":"))
                    throw new IOException("Invalid Forever addon entry.");
                // In repair mode only entries in the missing set are written. Removing each found
                // name leaves behind the names the zip lacked.
                if (unchanged && !missing.remove(name)) continue;
                File target = new File(addons, name).getCanonicalFile();
                // This second check after canonicalization catches links inside the addons folder
                // that point elsewhere.
                if (!target.toPath().startsWith(addons.toPath()))
                    throw new IOException("Unsafe Forever addon path.");
                byte[] bytes = read(zip, 4 * 1024 * 1024);
                total += bytes.length;
                // Only entries that are written count toward the limits. For example, a package of
                // 600 small files fails on the 513th.
                if (++entries > 512 || total > 16 * 1024 * 1024)
                    throw new IOException("Forever addon package is too large.");
                write(target, bytes);
            }
        }
        // A repair must find every missing file, and a full install must write at least 10
        // entries.
        if (unchanged ? !missing.isEmpty() : entries < 10)
            throw new IOException("Incomplete Forever addon package.");
        write(digestFile, digest.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Each manifest line is "<size> <relative path>". For example, "1024 WoWImito/a.lua" reports
     * that path unless it is a regular file of exactly 1024 bytes.
     */
    private static Set<String> missingOrTruncated(AssetManager assets, File addons) throws IOException {
        Set<String> missing = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("wrathrt/forever/touch-load-files.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int separator = line.indexOf(' ');
                int expected = Integer.parseInt(line.substring(0, separator));
                String path = line.substring(separator + 1);
                File file = new File(addons, path);
                if (!file.isFile() || file.length() != expected) missing.add(path);
            }
        }
        return missing;
    }

    private static byte[] read(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) != -1; ) {
            // This is written as a subtraction so that size plus count cannot overflow. With a
            // limit of 128 and 128 bytes already read, one more byte gives 128 > 127, which
            // throws.
            if (output.size() > limit - count)
                throw new IOException("Forever addon file is too large.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot prepare Forever addon.");
        // The temporary file sits in the target's own directory so that the move replaces the
        // target with the complete content. After a successful move, deleteIfExists finds nothing
        // to delete.
        File temporary = File.createTempFile(".imito-touch-", ".tmp", parent);
        try {
            Files.write(temporary.toPath(), bytes);
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }
}
