/*
 * Pre-launch graphics step for public clients. The Direct3D runtime (wined3d or DXVK) is set up
 * in the container and the graphics settings in Config.wtf by Provisioner, so this build changes
 * no client files here.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;

/** Pre-launch graphics files of public clients; none are needed in this build. */
public final class PublicClientGraphics {
    private PublicClientGraphics() {}

    public static void prepare(File root) throws IOException {
    }
}
