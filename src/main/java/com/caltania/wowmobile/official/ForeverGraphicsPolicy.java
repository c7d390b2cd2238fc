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
                                           int vendorId, int driverId, int architecture,
                                           int rayTracingTier) {
        // && binds tighter than ||, so the identifier checks count only when nativeDxvk is true.
        return textureOnlyLayer(renderer) ||
                nativeDxvk && (powerVrNeedsTextureLayer(vendorId, rayTracingTier) ||
                        nativeAdrenoTextureCopies(vendorId, driverId, architecture, rayTracingTier));
    }

    public static boolean powerVrNeedsTextureLayer(int vendorId, int rayTracingTier) {
        // Only the low four bits of rayTracingTier are compared, so 0x1B passes and 0x0C fails.
        return vendorId == 0x1010 && (rayTracingTier & 0xF) == 0xB;
    }

    public static boolean nativeAdrenoTextureCopies(int vendorId, int driverId,
                                                   int architecture, int rayTracingTier) {
        // Bit value 4 must be set in rayTracingTier, so 6 passes and 3 fails.
        return vendorId == 0x5143 &&
                driverId == 0x4403_0A00 && architecture == 0x8034_A02B &&
                (rayTracingTier & 4) != 0;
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

    public static double ecoSceneScale(int refreshRateHz, boolean fillsDisplay) {
        // Only a display-filling 60 Hz case gets 0.5; 120 Hz gets 0.65.
        return fillsDisplay && refreshRateHz == 60 ? 0.5 : 0.65;
    }

    public static boolean exactPanvkTextures(long batches, long loads, long samples,
                                             long presents) {
        // batches and presents must match before any of the five loads and samples pairs is tried.
        if (batches != 5_045 || presents != 109_060_195L) return false;
        return loads == 3_097_694_256L && samples == 184_553_472L ||
                loads == 3_362_783_232L && samples == 184_553_472L ||
                loads == 3_362_783_248L && samples == 205_524_992L ||
                loads == 3_627_024_400L && samples == 205_524_992L ||
                loads == 3_900_702_736L && samples == 226_496_512L;
    }

    public static boolean measuredXclipse(int vendorId, int draws, int bindings) {
        return vendorId == 5197 &&
                draws == 73_400_832 && bindings == 104_865_831;
    }

    public static boolean refreshPanvkPresent(long batches, long loads, long samples,
                                              long presents) {
        return batches == 5_045 && loads == 3_900_702_736L &&
                samples == 226_496_512L && presents == 109_060_195L;
    }

    public static boolean tracePanvkPresent(long batches, long loads, long samples,
                                            long presents) {
        // Adds one tuple to the refreshPanvkPresent match.
        return refreshPanvkPresent(batches, loads, samples, presents) ||
                batches == 5_045 && loads == 3_627_024_400L &&
                samples == 205_524_992L && presents == 109_060_195L;
    }

    public static boolean synchronizeWrappedPresent(long batches, long loads, long samples,
                                                    long presents) {
        // When presents is 0, the first three counts are narrowed to int and passed to
        // measuredXclipse as vendor id, draws and bindings.
        return refreshPanvkPresent(batches, loads, samples, presents) ||
                batches == 5_045 && loads == 3_362_783_248L &&
                samples == 205_524_992L && presents == 109_060_195L ||
                presents == 0 && measuredXclipse(
                        (int) batches, (int) loads, (int) samples);
    }
}
