/*
 * Chooses and creates a shader cache directory for each device and driver inside the runtime, and
 * exports Mesa cache settings into this process. `prepare` checks the driver identity, deletes
 * cache directories left by other device fingerprints, and returns
 * `home/xuser/.cache/wrathrt/<fingerprint>/<profile id or import-identity>`. `prepareOptional`
 * turns I/O failures into null, and `configureNative` sets or unsets the variables to match.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.caltania.core.FileUtils;

import java.io.File;
import java.io.IOException;

public final class WrathRTShaderCache {
    public static void configureNative(Context context, File runtimeRoot, String driverIdentity) {
        // `cache` may be null; the size limit from the performance profile applies either way.
        File cache = prepareOptional(context, runtimeRoot, driverIdentity);
        int limit = WrathRTHardware.performance(context).cacheMb;
        try {
            if (cache == null) {
                // Without a directory, Mesa falls back to its default location, but the size limit
                // and the enable flag are still set.
                Os.unsetenv("MESA_SHADER_CACHE_DIR");
                Log.w("WrathRTStartup", "stage=native_shader_cache_unavailable");
            } else {
                Os.setenv("MESA_SHADER_CACHE_DIR", cache.getAbsolutePath(), true);
            }
            // For example, a `cacheMb` of 256 yields `256M`.
            Os.setenv("MESA_SHADER_CACHE_MAX_SIZE", limit + "M", true);
            Os.setenv("MESA_SHADER_CACHE_DISABLE", "false", true);
        } catch (ErrnoException error) {
            Log.w("WrathRTStartup", "stage=native_shader_cache_environment_unavailable");
        }
    }

    public static File prepareOptional(Context context, File runtimeRoot, String driverIdentity) {
        try {
            return prepare(context, runtimeRoot, driverIdentity);
        } catch (IllegalStateException error) {
            // Only I/O-caused failures become null; an invalid driver identity and any other
            // failure still propagate.
            if (error.getCause() instanceof IOException) return null;
            throw error;
        }
    }

    private static File prepare(Context context, File runtimeRoot, String driverIdentity) {
        // Null selects the hardware profile directory; any other value must be exactly 64
        // lower-case hex characters.
        if (driverIdentity != null && !driverIdentity.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid driver identity.");
        // `File(parent, child)` treats the leading slash as relative, so the path stays under
        // `runtimeRoot`.
        File parent = new File(runtimeRoot, "/home/xuser/.cache/wrathrt");
        String currentDevice = WrathRTHardware.fingerprint(context);
        File deviceCache = new File(parent, currentDevice);
        try {
            String parentPath = parent.getCanonicalPath();
            // The appended separator stops a sibling such as `root2` from passing as inside
            // `root`.
            if (!parentPath.startsWith(runtimeRoot.getCanonicalPath() + File.separator))
                throw new IOException("Invalid cache location.");
            File[] entries = parent.listFiles();
            // Only 24-hex-character names are treated as other devices' caches and deleted; other
            // entries are kept.
            if (entries != null) for (File entry : entries) if (entry.getName()
                    .matches("[0-9a-f]{24}") && !currentDevice.equals(entry.getName())) FileUtils.delete(entry);
            File directory = new File(deviceCache,
                    driverIdentity == null ? WrathRTHardware.profile(context).id
                            : "import-" + driverIdentity);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Cannot create graphics cache.");
            return directory;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot prepare the graphics cache.", error);
        }
    }
}
