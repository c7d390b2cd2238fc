/*
 * Holds stateless checks and string builders for the graphics runtime. They decide whether a
 * texture-only layer is needed, from the renderer text or fixed device identifiers. They also
 * build the runtime and frame-rate option strings, pick a scene scale, and test measured counters
 * against fixed tuples.
 */
package com.caltania.wowmobile.official;

import com.caltania.wowmobile.FramePacingPolicy;

import java.util.regex.Pattern;

public final class ForeverGraphicsPolicy {
    private static final Pattern ADRENO_829 = Pattern.compile(
            "\\badreno\\s*(?:\\(tm\\)\\s*)?829\\b", Pattern.CASE_INSENSITIVE
    );

    public static boolean textureOnlyLayer(String renderer) {
        // Case-insensitive and word-bounded: whitespace and an optional "(tm)" may precede 829,
        // but 8290 does not match. A null renderer gives false.
        return renderer != null && ADRENO_829.matcher(renderer).find();
    }

    public static boolean textureOnlyLayer(String renderer, boolean nativeDxvk,
                                           int vkVendor, int vkDevice, int vkDriver,
                                           int vkFlags) {
        // && binds tighter than ||, so the identifier checks count only when nativeDxvk is true.
        return textureOnlyLayer(renderer) ||
                nativeDxvk && (powerVrNeedsTextureLayer(vkVendor, vkFlags) ||
                        nativeAdrenoTextureCopies(vkVendor, vkDevice, vkDriver, vkFlags));
    }

    public static boolean powerVrNeedsTextureLayer(int vkVendor, int vkFlags) {
        // Only the low four bits of vkFlags are compared, so 0x1B passes and 0x0C fails.
        return vkVendor == 0x1010 && (vkFlags & 0xF) == 0xB;
    }

    public static boolean nativeAdrenoTextureCopies(int vkVendor, int vkDevice,
                                                   int vkDriver, int vkFlags) {
        // Bit value 4 must be set in vkFlags, so 6 passes and 3 fails.
        return vkVendor == 0x5143 &&
                vkDevice == 0x4403_0A00 && vkDriver == 0x8034_A02B &&
                (vkFlags & 4) != 0;
    }

    public static String runtimeConfig(String configured) {
        return configured;
    }

    public static String runtimeConfig(String configured, boolean enabled) {
        if (!enabled) return runtimeConfig(configured);
        // Adds the "; " separator only when configured is non-empty.
        return configured.isEmpty()
                ? "dxvk.numCompilerThreads = 2; dxvk.trackPipelineLifetime = True"
                : configured + "; dxvk.numCompilerThreads = 2; dxvk.trackPipelineLifetime = True";
    }

    public static String ecoConfig(boolean enabled, int sharedLimit) {
        return ecoConfig(enabled, sharedLimit, false);
    }

    public static String ecoConfig(boolean enabled, int sharedLimit, boolean panvkPresent) {
        if (!enabled) return "";
        int cap = FramePacingPolicy.ecoLimit(sharedLimit);
        // If ecoLimit returned 30, panvkPresent gives "dxgi.maxFrameRate = 32; d3d9.maxFrameRate =
        // 32".
        if (panvkPresent) cap += 2;
        return "dxgi.maxFrameRate = " + cap + "; d3d9.maxFrameRate = " + cap;
    }

    public static double ecoSceneScale(int nominalFps, boolean xclipseGpu) {
        // Only the xclipseGpu 60 Hz case gets 0.5; 120 Hz gets 0.65.
        return xclipseGpu && nominalFps == 60 ? 0.5 : 0.65;
    }

    public static boolean exactPanvkTextures(long vkVendor, long vkDevice, long vkDriver,
                                             long alternativeDriver) {
        // vkVendor and alternativeDriver must match before any of the five vkDevice and vkDriver
        // pairs is tried.
        if (vkVendor != 5_045 || alternativeDriver != 109_060_195L) return false;
        return vkDevice == 3_097_694_256L && vkDriver == 184_553_472L ||
                vkDevice == 3_362_783_232L && vkDriver == 184_553_472L ||
                vkDevice == 3_362_783_248L && vkDriver == 205_524_992L ||
                vkDevice == 3_627_024_400L && vkDriver == 205_524_992L ||
                vkDevice == 3_900_702_736L && vkDriver == 226_496_512L;
    }

    public static boolean measuredXclipse(int vkVendor, int vkDevice, int vkDriver) {
        return vkVendor == 5197 &&
                vkDevice == 73_400_832 && vkDriver == 104_865_831;
    }

    public static boolean refreshPanvkPresent(long vkVendor, long vkDevice, long vkDriver,
                                              long alternativeDriver) {
        return vkVendor == 5_045 && vkDevice == 3_900_702_736L &&
                vkDriver == 226_496_512L && alternativeDriver == 109_060_195L;
    }

    public static boolean tracePanvkPresent(long vkVendor, long vkDevice, long vkDriver,
                                            long alternativeDriver) {
        // Adds one tuple to the refreshPanvkPresent match.
        return refreshPanvkPresent(vkVendor, vkDevice, vkDriver, alternativeDriver) ||
                vkVendor == 5_045 && vkDevice == 3_627_024_400L &&
                vkDriver == 205_524_992L && alternativeDriver == 109_060_195L;
    }

    public static boolean synchronizeWrappedPresent(long vkVendor, long vkDevice, long vkDriver,
                                                    long alternativeDriver) {
        // When alternativeDriver is 0, the first three values are narrowed to int and passed to
        // measuredXclipse as vkVendor, vkDevice and vkDriver.
        return refreshPanvkPresent(vkVendor, vkDevice, vkDriver, alternativeDriver) ||
                vkVendor == 5_045 && vkDevice == 3_362_783_248L &&
                vkDriver == 205_524_992L && alternativeDriver == 109_060_195L ||
                alternativeDriver == 0 && measuredXclipse(
                        (int) vkVendor, (int) vkDevice, (int) vkDriver);
    }
}
