/*
 * Maps RAM and page-size readings to support decisions and user-facing messages.
 */
package com.caltania.wowmobile.official;

/** Checks the device against WoW Forever's RAM and page size requirements. */
public final class ForeverRequirements {

    public enum Memory { SUPPORTED, INSUFFICIENT, UNKNOWN }

    /**
     * Total memory of 6 GiB or less always fails. A known physical size must reach 8,000,000,000
     * bytes; otherwise total memory must reach 7 GiB. For example, 7.5 GiB total with unknown
     * physical memory is SUPPORTED, but physical memory of 7.9e9 bytes is INSUFFICIENT.
     */
    public static Memory memory(long totalBytes, long physicalBytes) {
        if (totalBytes <= 0) return Memory.UNKNOWN;
        if (totalBytes <= 6L * 1024 * 1024 * 1024) return Memory.INSUFFICIENT;
        if (physicalBytes > 0) {
            return physicalBytes >= 8_000_000_000L
                ? Memory.SUPPORTED : Memory.INSUFFICIENT;
        }
        return totalBytes >= 7L * 1024 * 1024 * 1024
            ? Memory.SUPPORTED : Memory.INSUFFICIENT;
    }

    public static boolean preferLowerResolution(long physicalBytes) {
        // Uses the binary 8 GiB limit, so a device with 8e9 bytes passes memory() and still
        // prefers a lower resolution.
        return physicalBytes > 0 && physicalBytes <= 8L * 1024 * 1024 * 1024;
    }

    public static boolean supportsPageSize(long pageBytes) {
        // Only conventional 4 KiB pages are supported.
        return pageBytes == 4096L;
    }

    public static String message(Memory result) {
        // SUPPORTED gives null, meaning there is no message to show.
        if (result == Memory.SUPPORTED) return null;
        if (result == Memory.UNKNOWN) return "Could not verify this device's RAM. WoW Forever requires at least 8 GB of physical RAM. Other WoW clients remain available.";
        return "WoW Forever requires at least 8 GB of physical RAM. RAM expansion does not count. Other WoW clients remain available.";
    }
}
