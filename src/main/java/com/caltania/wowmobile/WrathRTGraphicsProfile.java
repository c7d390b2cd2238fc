/*
 * Holds one graphics stack choice, made of driver, driver config, wrapper, wrapper config, legacy
 * GLSL flag and screen size, and picks one from device facts. selectCapabilities returns the fixed
 * COMPATIBILITY profile when the primary ABI is not arm64. Otherwise it builds a GL-based classic
 * profile sized by memory and renderer, and switches to a Vulkan profile only when
 * WrathRTVulkanDriver.usableVortek passes and fallbackLevel is below 2. withDriverIdentity tags a
 * chosen profile, and matches compares a profile with stored selections.
 */
package com.caltania.wowmobile;

import java.util.Locale;

public final class WrathRTGraphicsProfile {
    public static final WrathRTGraphicsProfile COMPATIBILITY =
            new WrathRTGraphicsProfile(
                    "1", "none,virgl",
                    "|glVersion=auto,disableVertexArrayBGRA=1,disableBaseVertex=1",
                    "wined3d", "version=10.10,renderer=gl,csmt=3", true,
                    "1280x720");

    public final String id;
    public final String driver;
    public final String driverConfig;
    public final String wrapper;
    public final String wrapperConfig;
    public final boolean legacyGlsl;
    public final String screenSize;

    private WrathRTGraphicsProfile(String id, String driver,
            String driverConfig, String wrapper, String wrapperConfig,
            boolean legacyGlsl, String screenSize) {
        this.id = id;
        this.driver = driver;
        this.driverConfig = driverConfig;
        this.wrapper = wrapper;
        this.wrapperConfig = wrapperConfig;
        this.legacyGlsl = legacyGlsl;
        this.screenSize = screenSize;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static WrathRTGraphicsProfile selectCapabilities(String[] hostAbis,
            String renderer, long memoryBytes, int vulkanVersion,
            int vulkanFlags, int fallbackLevel) {
        // Only a first ABI of arm64-v8a gets a tailored profile. A null or empty list, or any
        // other first ABI, gets COMPATIBILITY.
        if (hostAbis == null || hostAbis.length == 0 ||
                !"arm64-v8a".equals(hostAbis[0])) {
            return COMPATIBILITY;
        }
        // normalize turns a null renderer into an empty string, which the renderer patterns never
        // match. Lowercasing makes that match case-insensitive.
        String normalized = normalize(renderer);
        // Low memory or weak GPUs get reduced resolution and video memory.
        boolean compact = memoryBytes > 0 && memoryBytes < 5_767_168_000L ||
                normalized.matches(".*mali[- ]g(31|51|52|57|68)([^0-9].*|$)") ||
                normalized.matches(".*powervr.*\\bge8[0-9]{3}([^0-9].*|$)");
        // A memory value of zero or less is treated as unknown and never shrinks the profile.
        // small's threshold is lower than compact's, so every small device is also compact, giving
        // three tiers.
        boolean small = memoryBytes > 0 && memoryBytes < 3_670_016_000L;
        // The tier fixes both figures: small gives 256 and 800x450, compact gives 512 and 960x540,
        // and standard gives 1024 and 1280x720.
        long videoMemory = small ? 256 : compact ? 512 : 1024;
        String size = small ? "800x450" : compact ? "960x540" : "1280x720";
        WrathRTGraphicsProfile classicFallback = new WrathRTGraphicsProfile(
                "auto-gles-" + (small ? "small" : compact ? "compact" : "standard") +
                        "-5", COMPATIBILITY.driver,
                COMPATIBILITY.driverConfig, "wined3d",
                "version=10.10,renderer=gl,csmt=3,MultisampleTextures=0," +
                        "SampleCount=0,VideoMemorySize=" + videoMemory,
                true, size);
        // A fallbackLevel of 2 or more, or a failed Vortek check, keeps the GL-based fallback.
        if (fallbackLevel >= 2 || !WrathRTVulkanDriver.usableVortek(vulkanVersion, vulkanFlags))
            return classicFallback;

        // The newer version name needs fallbackLevel exactly 0, vulkanVersion at least 0x403000 and
        // bit 0x8 set in vulkanFlags. For example, 0, 0x403000 and 0x9 on a standard device
        // give "2.4.1" and the id "auto-vulkan-2.4.1-4".
        String vulkanVersionName = fallbackLevel == 0 &&
                vulkanVersion >= 0x403000 &&
                (vulkanFlags & 0x8) != 0 ? "2.4.1" : "1.10.3";
        return new WrathRTGraphicsProfile(
                "auto-vulkan-" + vulkanVersionName +
                        (small ? "-small" : compact ? "-compact" : "") + "-4",
                "vortek,gladio", "",
                "dxvk", "version=" + vulkanVersionName + ",framerate=0",
                false, size);
    }

    public WrathRTGraphicsProfile withDriverIdentity(String identity) {
        // Appends the identity after a dash, so id "1" with identity "x" becomes "1-x". Every
        // other field is carried over unchanged.
        return new WrathRTGraphicsProfile(id + '-' + identity, driver,
                driverConfig, wrapper, wrapperConfig, legacyGlsl, screenSize);
    }

    public static int boundedVulkanVersion(int runtimeVersion,
            int reportedVersion) {
        // A reported version of zero or less yields the constant 0x400000 whatever runtimeVersion
        // is. Otherwise the lower of the two wins: runtime 0x403000 and reported 0x401000 give
        // 0x401000.
        return reportedVersion > 0 ? Math.min(runtimeVersion, reportedVersion)
                : 0x400000;
    }

    public boolean matches(String selectedDriver, String selectedDriverConfig,
            String selectedWrapper, String selectedWrapperConfig) {
        // Compares the four strings exactly and ignores id, legacyGlsl and screenSize. A null
        // selection gives false rather than throwing.
        return driver.equals(selectedDriver) &&
                driverConfig.equals(selectedDriverConfig) &&
                wrapper.equals(selectedWrapper) &&
                wrapperConfig.equals(selectedWrapperConfig);
    }
}
