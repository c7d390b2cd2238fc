/*
 * Describes a Wine build bundled in the root file system. A container stores the identifier of
 * the build it runs; the main build is the one under RootFS.getWinePath().
 */
package com.caltania.core;

public class WineInfo {
    public static final WineInfo MAIN_WINE_INFO = new WineInfo("wine", "10.10", "x86_64");
    private final String type;
    private final String version;
    private final String arch;

    private WineInfo(String type, String version, String arch) {
        this.type = type;
        this.version = version;
        this.arch = arch;
    }

    /** For example "wine-10.10-x86_64". */
    public String identifier() {
        return type + "-" + version + "-" + arch;
    }

    public static boolean isMainWineVersion(String identifier) {
        return MAIN_WINE_INFO.identifier().equals(identifier);
    }
}
