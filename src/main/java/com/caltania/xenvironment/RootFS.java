/*
 * A Linux root file system that the guest programs run in. The classic one lives in
 * <dataDir>/files/rootfs and carries its version in the text file ".rootfs-version" at its top
 * (a decimal number such as "22"); the Forever one lives in files/forever/runtime.
 */
package com.caltania.xenvironment;

import android.content.Context;

import com.caltania.core.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class RootFS {
    static final String VERSION_FILE = ".rootfs-version";
    private final File rootDir;

    private RootFS(File rootDir) {
        this.rootDir = rootDir;
    }

    public static RootFS find(Context context) {
        return new RootFS(new File(context.getFilesDir(), "rootfs"));
    }

    public static RootFS forever(Context context) {
        return new RootFS(new File(context.getFilesDir(), "forever/runtime"));
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The installed version, or 0 when the marker is missing or unreadable. */
    public int getVersion() {
        byte[] marker = FileUtils.read(new File(rootDir, VERSION_FILE));
        if (marker == null) return 0;
        try {
            return Integer.parseInt(new String(marker, StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Folder of the main Wine build, relative to the root. */
    public String getWinePath() {
        return "/opt/wine";
    }

    /** True once an installation finished: the version marker and the Wine folder exist. */
    public boolean isValid() {
        return getVersion() > 0 && new File(rootDir, getWinePath()).isDirectory();
    }
}
