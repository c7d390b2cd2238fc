/*
 * Pre-launch performance step for public clients. This build applies no binary patch to
 * rebuffed.dll, so prepare changes nothing. originalRebuffedComponent returns the unmodified copy
 * kept beside a component as "<name>.imito-original" when one exists, so an update check can
 * still accept a component whose saved original matches the server list.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** Performance preparation of public clients and the saved original of a patched component. */
public final class PublicClientPerformance {
    private PublicClientPerformance() {}

    public static void prepare(File root) throws IOException {
    }

    /** The saved unmodified copy of the component, or null when none is kept. */
    public static File originalRebuffedComponent(File component) throws IOException {
        File original = new File(component.getParentFile(), component.getName() + ".imito-original");
        return Files.isRegularFile(original.toPath(), LinkOption.NOFOLLOW_LINKS)
                && original.length() == component.length() ? original : null;
    }
}
