/*
 * Allow-list of devices and system Vulkan drivers on which a classic client that exits ready but
 * without a first present gets the per-game "Compatibility graphics" startup. A row names the
 * manufacturer, a model pattern, the SoC model, the lowest Android API level and the exact vendor,
 * device and driver-version ids of the system driver; the driver must also still be usable.
 */
package com.caltania.wowmobile;

import java.util.Locale;

final class ClassicStartupCompatibility {
    private static final class Device {
        final String manufacturer;
        final String model;
        final String soc;
        final int minSdk;
        final long vendor;
        final long device;
        final long driver;

        Device(String manufacturer, String model, String soc, int minSdk, long vendor, long device,
               long driver) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.soc = soc;
            this.minSdk = minSdk;
            this.vendor = vendor;
            this.device = device;
            this.driver = driver;
        }
    }

    private static final Device[] DEVICES = {
            // Exynos 2200 (Xclipse 920) phones of one series, on the measured system driver.
            new Device("samsung", "SM-S90[168][0-9A-Z]*", "s5e9925", 33, 5197L, 73400832L, 104865831L),
    };

    private ClassicStartupCompatibility() {}

    static boolean matches(String manufacturer, String model, String soc, int sdk, long vendor,
                           long device, long driver, int api, int flags) {
        if (manufacturer == null || model == null || soc == null
                || !WrathRTVulkanDriver.usable(api, flags)) return false;
        for (Device entry : DEVICES) {
            if (entry.manufacturer.equals(manufacturer.trim().toLowerCase(Locale.ROOT))
                    && model.trim().toUpperCase(Locale.ROOT).matches(entry.model)
                    && entry.soc.equalsIgnoreCase(soc.trim()) && sdk >= entry.minSdk
                    && entry.vendor == vendor && entry.device == device && entry.driver == driver)
                return true;
        }
        return false;
    }
}
