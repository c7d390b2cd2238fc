/*
 * Maps host paths to the DOS paths that Wine sees for a container: first through the container's
 * drive letters ("F:/path" entries), otherwise through Z:, which is the root of the file system
 * the guest runs in.
 */
package com.caltania.core;

import com.caltania.container.Container;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WineUtils {
    /** One drive entry: a letter, a colon and a path that runs up to the next entry. */
    private static final Pattern DRIVE = Pattern.compile("([A-Za-z]):(/.*?)(?=[A-Za-z]:/|$)");

    private WineUtils() {}

    /** The container's drive entries: group 1 is the letter, group 2 the path. */
    public static Matcher drives(Container container) {
        return DRIVE.matcher(container.getDrives());
    }

    /** With drives "F:/games/wow", "/games/wow/Wow.exe" becomes "F:\Wow.exe". */
    public static String unixToDOSPath(String path, Container container) {
        Matcher drive = drives(container);
        while (drive.find()) {
            String root = trimSlash(drive.group(2));
            if (path.equals(root) || path.startsWith(root + "/"))
                return dos(drive.group(1).toUpperCase() + ":", path.substring(root.length()));
        }
        String guestRoot = trimSlash(container.getRootDir().getParentFile().getParent());
        if (path.startsWith(guestRoot + "/")) return dos("Z:", path.substring(guestRoot.length()));
        return dos("Z:", path);
    }

    private static String trimSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String dos(String drive, String rest) {
        return drive + (rest.isEmpty() ? "\\" : rest.replace('/', '\\'));
    }
}
