/*
 * Decides whether classic clients run under the FEX emulator instead of box64, and holds the table
 * of system Vulkan drivers that draw geometry wrongly. automatic wants a 64-bit ARM system with a
 * supported page size, no recorded FEX failure and one validated graphics path: the measured
 * system driver when it is not in the table, or the bundled alternative whose hash matches the
 * probed one and whose probe values are usable.
 */
package com.caltania.wowmobile;

import com.caltania.core.NativePageLayout;

final class FexGraphicsPolicy {
    /** Exact vendor, device and driver-version ids of system drivers with broken geometry. */
    private static final long[][] BROKEN_GEOMETRY = {
            {5045L, 3097694256L, 184553472L},
            {5045L, 3362783248L, 205524992L},
            {5045L, 3900702736L, 226496512L},
    };

    private FexGraphicsPolicy() {}

    static boolean automatic(int sdk, String abi, long pageSize, long vendor, long device,
                             long driver, int alternativeApi, int alternativeFlags,
                             boolean alternativeVerified, boolean failed) {
        if (failed || sdk < 31 || !"arm64-v8a".equals(abi) || !NativePageLayout.supported(pageSize))
            return false;
        // A vendor id of 0 means the system probe measured no Vulkan driver at all.
        boolean system = vendor != 0 && !systemGeometryBroken(vendor, device, driver);
        return system || alternativeVerified
                && WrathRTVulkanDriver.usable(alternativeApi, alternativeFlags);
    }

    static boolean systemGeometryBroken(long vendor, long device, long driver) {
        for (long[] entry : BROKEN_GEOMETRY) {
            if (entry[0] == vendor && entry[1] == device && entry[2] == driver) return true;
        }
        return false;
    }
}
