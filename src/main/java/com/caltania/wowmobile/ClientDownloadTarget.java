/*
 * Manages a download folder that the app creates itself. claim creates the folder and writes one
 * random-token marker both inside it and in a separate state directory, and owned accepts the
 * folder only when both copies agree. requireSpace checks that an update plan fits in the free
 * space, and finish writes a completion flag that complete reads. The expected order is claim,
 * requireSpace, the transfer, then finish once ClientUpdateEngine.incomplete reports nothing
 * outstanding.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

public final class ClientDownloadTarget {

    public static boolean owned(File directory, File stateDirectory, String provider) throws IOException {
        if (!directory.exists()) return false;
        File folderMarker = ClientUpdateManifest.resolve(directory, ".imito-update/fresh-install.properties");
        File stateMarker = new File(stateDirectory, "fresh-install.properties");
        if (!folderMarker.isFile() || !stateMarker.isFile()) return false;
        Properties saved = ClientUpdateEngine.load(stateMarker);
        Properties installed = ClientUpdateEngine.load(folderMarker);
        String token = saved.getProperty("token", "");
        // The token must be 36 characters of lowercase hex and hyphens, the shape UUID.toString
        // produces. Both copies must carry the same token and provider, and the saved root must
        // equal the folder's current canonical path, so a moved or renamed folder is no longer
        // owned.
        return token.matches("[a-f0-9-]{36}")
                && token.equals(installed.getProperty("token"))
                && provider.equals(saved.getProperty("provider"))
                && provider.equals(installed.getProperty("provider"))
                && directory.getCanonicalPath().equals(saved.getProperty("root"));
    }

    public static void claim(File directory, File stateDirectory, String provider) throws IOException {
        // A folder this provider already owns is reused, so claim can be repeated to resume a
        // download.
        if (owned(directory, stateDirectory, provider)) return;
        // Any other existing folder, even an empty one, is refused, so files are only written into
        // a folder created here.
        if (directory.exists()) {
            throw new IOException("This folder already exists. Use Game files to select your existing client.");
        }
        // The absolute and canonical forms differ when the path passes through a symbolic link or
        // contains . or .. segments, and such paths are refused.
        if (!directory.getAbsoluteFile().equals(directory.getCanonicalFile())) {
            throw new IOException("Unsafe download folder.");
        }
        ClientUpdateEngine.mkdir(directory.getParentFile());
        // createDirectory throws if the folder appeared after the exists check.
        Files.createDirectory(directory.toPath());
        ClientUpdateEngine.mkdir(stateDirectory);
        ClientUpdateEngine.mkdir(new File(directory, ".imito-update"));
        Properties marker = new Properties();
        marker.setProperty("token", UUID.randomUUID().toString());
        marker.setProperty("provider", provider);
        marker.setProperty("root", directory.getCanonicalPath());
        // The same marker goes to both places, because owned requires both copies.
        ClientUpdateEngine.save(new File(stateDirectory, "fresh-install.properties"), marker);
        ClientUpdateEngine.save(new File(directory, ".imito-update/fresh-install.properties"), marker);
        Properties pending = new Properties();
        pending.setProperty("provider", provider);
        ClientUpdateEngine.save(new File(directory, ".imito-update/pending.properties"), pending);
    }

    /**
     * True only when ownership holds, finish has written fresh-complete, and nothing is reported
     * incomplete.
     */
    public static boolean complete(File directory, File stateDirectory, String provider) throws IOException {
        return owned(directory, stateDirectory, provider)
                && new File(stateDirectory, "fresh-complete").isFile()
                && !ClientUpdateEngine.incomplete(directory);
    }

    /**
     * Replays plan.changed in order to find the peak extra space. For each entry it needs the size
     * minus bytes already staged in the .part file, and the length of the file being replaced is
     * then counted as freed. Example: two 3 GiB entries, each replacing a 1 GiB file, with nothing
     * staged: peak 3 then cumulative 2, then peak 5 then cumulative 4, so required is 5 + 2 = 7
     * GiB.
     */
    public static void requireSpace(
            File destination,
            ClientUpdateEngine.Plan plan,
            long availableBytes
    ) throws IOException {
        ClientUpdateManifest.Resolver resolver = new ClientUpdateManifest.Resolver(destination);
        long cumulative = 0;
        long peak = 0;
        for (ClientUpdateManifest.Entry entry : plan.changed) {
            File active = resolver.resolve(entry.path);
            File stage = resolver.resolve(".imito-update/" + entry.hash + ".part");
            // A .part file longer than the entry counts only as the entry's size, so needed never
            // goes negative.
            long partial = stage.isFile() ? Math.min(entry.size, stage.length()) : 0;
            long needed = entry.size - partial;
            // addExact throws ArithmeticException on overflow instead of wrapping to a small
            // number.
            peak = Math.max(peak, Math.addExact(cumulative, needed));
            cumulative = Math.addExact(cumulative, needed);
            // The space of the replaced file counts as freed.
            cumulative = Math.max(0L, cumulative - (active.isFile() ? active.length() : 0L));
        }
        // Keep a 2 GiB reserve on top of the peak.
        long required = Math.addExact(peak, 2L * 1024 * 1024 * 1024);
        // The message shows the requirement in GiB: 7,516,192,768 bytes prints as 7.00.
        if (availableBytes < required) {
            throw new IOException(String.format(Locale.ROOT,
                    "This download needs %.2f GiB of free space, including installation space.", required / 1_073_741_824.0));
        }
    }

    /**
     * Throws without writing anything unless the folder is owned and nothing is incomplete; the
     * flag file holds the provider name as UTF-8.
     */
    public static void finish(File directory, File stateDirectory, String provider) throws IOException {
        if (!owned(directory, stateDirectory, provider) || ClientUpdateEngine.incomplete(directory)) {
            throw new IOException("The client download is not complete.");
        }
        ClientUpdateEngine.write(new File(stateDirectory, "fresh-complete"),
                provider.getBytes(StandardCharsets.UTF_8));
    }
}
