/*
 * Picks game settings from measured physical memory and the graphics profile's screen size, and
 * offers static checks for memory pressure and budget. The constructor sorts a device into three
 * tiers. A measured size under 3,670,016,000 bytes is the smallest tier, and it is always compact
 * too, because that bound lies below the compact bound.
 */
package com.caltania.wowmobile;

/** Performance defaults derived from physical memory and the graphics profile. */
public final class WrathRTPerformanceProfile {
    public final boolean compact;
    public final String resolution;
    public final int cacheMb;
    public final int videoMemoryMb;
    public final int terrainDistance;
    public final int particles;
    public final int groundDistance;

    private static final long MIN_START_PRESSURE_THRESHOLD_BYTES = 256L * 1024L * 1024L;

    /**
     * Example: 2 GiB available against a 3 GiB threshold is severe, and 8 GiB against 3 GiB is not.
     * An unknown size of 0 counts as severe only with lowMemory.
     */
    public static boolean hasSevereStartupMemoryPressure(boolean lowMemory, long availableBytes, long thresholdBytes) {
        return lowMemory || (availableBytes > 0
                && availableBytes <= Math.max(thresholdBytes, MIN_START_PRESSURE_THRESHOLD_BYTES));
    }

    /**
     * Low-RAM devices are capped at 3 GiB; an unknown physical size falls back
     * to the same cap.
     */
    private static final long CONSTRAINED_APP_CAP_BYTES = 3L * 1024L * 1024L * 1024L;
    private static final long COMPACT_MAX_PHYSICAL_BYTES = 5_767_168_000L;

    public static long memoryBudgetBytes(long measuredPhysicalBytes, boolean lowRamDevice) {
        // Example: a low-RAM device measuring 6 GiB is budgeted 3 GiB, while a normal one keeps
        // all 6 GiB.
        if (measuredPhysicalBytes <= 0) return CONSTRAINED_APP_CAP_BYTES;
        return lowRamDevice ? Math.min(measuredPhysicalBytes, CONSTRAINED_APP_CAP_BYTES) : measuredPhysicalBytes;
    }

    public int compilerThreads(int available) {
        // Clamps to 1..2 when compact and 1..4 otherwise; zero or negative input still yields 1.
        return Math.max(1, Math.min(available, compact ? 2 : 4));
    }

    public String defaultResolution(WrathRTDisplayPolicy policy, int compositorHeight) {
        if (compact && compositorHeight <= 450 && policy.accepts("800x450")) return "800x450";
        if (compact && compositorHeight == 480 && policy.accepts("800x480")) return "800x480";
        String optimized = resolution;
        // The height is the text after the first 'x', so resolution strings must have the form
        // WxH.
        int optimizedHeight = Integer.parseInt(optimized.substring(optimized.indexOf('x') + 1));
        return policy.fittedResolution(Math.max(compositorHeight, optimizedHeight));
    }

    public String initialResolution(String saved, WrathRTDisplayPolicy policy, int compositorHeight) {
        // The && short-circuits, so a saved value the policy rejects is never parsed. Example: a
        // saved 1280x720 under a 1080-line compositor falls back to the default.
        return policy.accepts(saved) && Integer.parseInt(saved.substring(saved.indexOf('x') + 1)) >= compositorHeight
                ? saved : defaultResolution(policy, compositorHeight);
    }

    /** Resolution used for low-memory devices. */
    public static String lowSpecResolution(WrathRTDisplayPolicy policy, int compositorHeight) {
        return compositorHeight == 480 && policy.accepts("800x480") ? "800x480" : policy.fittedResolution(compositorHeight);
    }

    public WrathRTPerformanceProfile(long measuredPhysicalBytes, WrathRTGraphicsProfile graphicsProfile) {
        // Example: a 4,294,967,296-byte device is compact but not very small. It gets 960x540, a
        // 128 MB cache, 512 MB of video memory, 6 particles and ground distance 20. A size of 0
        // makes a device compact only through its screen size.
        compact = graphicsProfile.screenSize.equals("800x450")
                || graphicsProfile.screenSize.equals("960x540")
                || (measuredPhysicalBytes > 0 && measuredPhysicalBytes < COMPACT_MAX_PHYSICAL_BYTES);
        // Only a measured sub-3.5 GiB physical device receives the severe
        // memory class.
        boolean verySmallPhysicalMemory = measuredPhysicalBytes > 0
                && measuredPhysicalBytes < 3_670_016_000L;
        resolution = verySmallPhysicalMemory ? "800x450" : compact ? "960x540" : graphicsProfile.screenSize;
        // Larger device caches reduce repeat I/O; smaller caches protect free
        // RAM on smaller devices.
        cacheMb = verySmallPhysicalMemory ? 64 : compact ? 128 : 256;
        videoMemoryMb = verySmallPhysicalMemory ? 256 : compact ? 512 : 1024;
        terrainDistance = 177;
        particles = verySmallPhysicalMemory ? 4 : compact ? 6 : 10;
        groundDistance = compact ? 20 : 40;
    }
}
