/*
 * The files the app updater leaves in its download folder (external files, app-updates): full
 * APKs "update-<version>-<first 16 hex digits of the SHA-256>.apk", patches
 * "patch-<SHA-256>.imdelta", and an APK being rebuilt from a patch, "<apk name>.building".
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

final class AppUpdateFiles {
    private AppUpdateFiles() {}

    static boolean owned(String name) {
        return name.matches("update-[0-9]+(\\.[0-9]+)*-[0-9a-f]{16}\\.apk(\\.building)?")
                || name.matches("patch-[0-9a-f]{64}\\.imdelta");
    }

    /**
     * Deletes every updater file in directory whose name is not in keep; other files stay.
     */
    static void clean(File directory, Set<String> keep) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files)
            if (owned(file.getName()) && !keep.contains(file.getName()) && !file.isDirectory())
                Files.deleteIfExists(file.toPath());
    }
}
