/*
 * Prepares a game folder for the selected UI language by installing a font addon and writing a
 * Language.lua file into one of two addon folders. configure always calls install first. It then
 * loads the per-language Lua asset, or a stub for English, and writes it only when the bytes
 * differ from what is on disk. The write goes to a temp file that is then moved into place
 * atomically, so the addon never reads a half-written file.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public final class ImitoLanguageAssets {
    /**
     * The addon name is limited to two values, which keeps the relative path fixed.
     */
    public static void configure(Context context, File wow, String addon) throws IOException {
        if (!"WoWImito".equals(addon) && !"ImitoLegacy".equals(addon))
            throw new IOException("Unknown language target");
        install(context, wow);
        var language = ImitoLanguage.selected(context);
        byte[] content;
        // English writes a stub instead of deleting the file, so any earlier translation is
        // overwritten.
        if ("en".equals(language))
            content = "-- English uses the original UI labels.\n"
                    .getBytes(StandardCharsets.UTF_8);
        else {
            try (var input = context.getAssets()
                    .open("wrathrt/localization/" + language + ".lua")) {
                var output = new ByteArrayOutputStream();
                var buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Uses the same 2 MiB limit as the JSON catalogs. Unlike catalog loading, a
                    // missing asset or an oversized one propagates to the caller as IOException.
                    if (output.size() > 2 * 1024 * 1024 - count)
                        throw new IOException("Language package too large");
                    output.write(buffer, 0, count);
                }
                content = output.toByteArray();
            }
        }
        // Canonical paths resolve symlinks and "..", so the prefix check below compares real
        // locations.
        var root = wow.getCanonicalFile();
        var destination = new File(root,
                "Interface/AddOns/" + addon + "/Language.lua").getCanonicalFile();
        if (!destination.toPath().startsWith(root.toPath()))
            throw new IOException("Unsafe language target");
        // Comparing length first means the file is read in full only when the sizes already match.
        if (destination.isFile() && destination.length() == content.length
                && Arrays.equals(content,
                Files.readAllBytes(destination.toPath()))) return;
        var parent = destination.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot prepare UI language");
        // The temp file is created in the destination directory, so the move stays on one file
        // system, as ATOMIC_MOVE requires.
        var partial = File.createTempFile(".imito-language-", ".tmp", parent);
        try {
            Files.write(partial.toPath(), content);
            Files.move(partial.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path is gone, so this does nothing. After a failure
            // it removes the partial file.
            Files.deleteIfExists(partial.toPath());
        }
    }

    /** Installs the APK-bundled multilingual font pack when needed. */
    public static void install(Context context, File wow) throws IOException {
        // English needs no extra fonts.
        if ("en".equals(ImitoLanguage.selected(context))) return;
        var apk = context.getApplicationInfo().sourceDir;
        final long timestamp;
        try {
            timestamp = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        // The APK path joined with its last update time is the key passed to the installer, so an
        // app update yields a new key.
        new TouchAddonInstaller(wow, fileName -> context.getAssets()
                .open("wrathrt/localization/fonts/" + fileName),
                "ImitoFonts").install(
                new File(context.getCacheDir(), "verified-addons"),
                apk + ":" + timestamp);
    }
}
