/*
 * Stand-in for the connector of the in-app X11 display server: where one of its Unix sockets
 * lives, given as a path relative to the root file system (e.g. tmp/.sysvshm/SM0).
 */
package com.caltania.xconnector;

import java.io.File;

public class UnixSocketConfig {
    public final String path;

    public UnixSocketConfig(File rootDir, String relativePath) {
        this.path = new File(rootDir, relativePath).getPath();
    }
}
