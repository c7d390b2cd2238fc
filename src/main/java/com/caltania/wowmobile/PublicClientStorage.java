/*
 * The app-owned download target for public client ZIPs: WoW-Imito/Client on the primary shared
 * storage, the same folder the folder picker opens first. Returned canonical, so callers can
 * compare it with canonical client paths.
 */
package com.caltania.wowmobile;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/** Location of the downloaded public client. */
public final class PublicClientStorage {
    private PublicClientStorage() {}

    public static File client() {
        File folder = new File(Environment.getExternalStorageDirectory(), "WoW-Imito/Client")
                .getAbsoluteFile();
        try {
            return folder.getCanonicalFile();
        } catch (IOException unresolved) {
            return folder;
        }
    }
}
