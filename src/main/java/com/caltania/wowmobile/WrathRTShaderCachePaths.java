/*
 * Writes shader cache settings into the environment of a classic launch and returns whether a
 * cache directory was applied. Mesa receives the host path, while `DXVK_STATE_CACHE_PATH` receives
 * the same directory as a `Z:` path relative to the runtime root. Any failure removes both
 * directory variables but still sets the size limit.
 */
package com.caltania.wowmobile;

import com.caltania.core.EnvVars;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public final class WrathRTShaderCachePaths {
    public static boolean applyClassic(EnvVars environment, File runtimeRoot, File cache, int limitMb) {
        if (cache == null) return useDefaults(environment, limitMb);
        try {
            Path root = runtimeRoot.toPath().toRealPath();
            Path directory = cache.toPath().toRealPath();
            // After resolving links, the cache must lie strictly inside the root; a cache equal to
            // the root is rejected.
            if (directory.equals(root) || !directory.startsWith(root))
                throw new IOException("Graphics cache is outside the managed runtime.");
            // For example, `<root>/home/xuser/.cache/wrathrt/x` becomes
            // `Z:\home\xuser\.cache\wrathrt\x`.
            String virtualPath = "Z:\\" + root.relativize(directory)
                    .toString().replace(File.separatorChar, '\\');
            // Mesa gets the path as given, not the resolved one.
            environment.put("MESA_SHADER_CACHE_DIR", cache.getPath());
            environment.put("MESA_SHADER_CACHE_MAX_SIZE", limitMb + "M");
            environment.put("DXVK_STATE_CACHE_PATH", virtualPath);
            return true;
        } catch (IOException error) { return useDefaults(environment, limitMb); }
    }

    private static boolean useDefaults(EnvVars environment, int limitMb) {
        environment.remove("DXVK_STATE_CACHE_PATH");
        environment.remove("MESA_SHADER_CACHE_DIR");
        environment.put("MESA_SHADER_CACHE_MAX_SIZE", limitMb + "M");
        return false;
    }
}
