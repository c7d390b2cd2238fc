/*
 * Moves the touch add-on's older WrathRT namespace to WoWImito once WoWImito is installed: the old
 * Interface/AddOns/WrathRT descriptor is renamed to WrathRT.toc.imito-migrated so the client loads
 * only one touch add-on, and each account or character SavedVariables/WrathRT.lua becomes
 * WoWImito.lua with its top-level WrathRT* variables renamed to WoWImito*. Saved settings already
 * present under the new name are kept. Running it again changes nothing.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

/** Moves the old add-on folder and saved settings into the WoWImito namespace. */
public final class AddonNamespaceMigration {
    private AddonNamespaceMigration() {}

    public static void migrate(File root) throws IOException {
        File descriptor = new File(root, "Interface/AddOns/WrathRT/WrathRT.toc");
        if (regular(root, descriptor)) {
            File disabled = new File(descriptor.getParentFile(), "WrathRT.toc.imito-migrated");
            if (disabled.exists()) Files.delete(descriptor.toPath());
            else Files.move(descriptor.toPath(), disabled.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        File[] accounts = new File(root, "WTF/Account").listFiles(File::isDirectory);
        if (accounts == null) return;
        for (File account : accounts) {
            savedVariables(root, new File(account, "SavedVariables"));
            File[] realms = account.listFiles(File::isDirectory);
            if (realms == null) continue;
            for (File realm : realms) {
                File[] characters = realm.listFiles(File::isDirectory);
                if (characters == null) continue;
                for (File character : characters)
                    savedVariables(root, new File(character, "SavedVariables"));
            }
        }
    }

    private static void savedVariables(File root, File directory) throws IOException {
        File old = new File(directory, "WrathRT.lua");
        File current = new File(directory, "WoWImito.lua");
        if (!regular(root, old) || current.exists() || old.length() > (1 << 24)) return;
        String text = new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?m)^WrathRT(\\w*)(\\s*=)", "WoWImito$1$2");
        File temporary = File.createTempFile(".imito-migrate-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), current.toPath(), StandardCopyOption.ATOMIC_MOVE);
            Files.delete(old.toPath());
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /** A regular file, not a link, that stays inside the client folder. */
    private static boolean regular(File root, File file) throws IOException {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return false;
        TouchAddonInstaller.safeClientPath(root.getCanonicalFile(), file);
        return true;
    }
}
