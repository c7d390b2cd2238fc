/*
 * Chooses a bundled Vulkan driver library for a device from its GPU name, Android API level, page
 * size and ABI, and checks a copied library against the SHA-256 stored with that choice. eligible
 * returns an id, file name and hash triple, or null when no driver fits; verifiedFile then hashes
 * the file in a given directory. The remaining static predicates gate driver use on a packed
 * Vulkan version and a feature bitmask, or match exact reported fingerprint tuples that single out
 * particular device configurations.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WrathRTVulkanDriver {
    public final String id;
    public final String file;
    public final String sha256;

    WrathRTVulkanDriver(String id, String file, String sha256) {
        this.id = id;
        this.file = file;
        this.sha256 = sha256;
    }

    /**
     * Mali and Immortalis names are tested before Adreno, so a name matching both gets the panvk
     * driver. Example: "Adreno (TM) 740" lowercases to "adreno (tm) 740", captures 740, misses the
     * 8xx list and falls in 600..799, giving turnip-6xx7xx-r1; 820 or 540 gives null.
     */
    public static WrathRTVulkanDriver eligible(String name, int api, long page, String abi) {
        // Requires API 31 or later, arm64-v8a and a 4 KiB or 16 KiB page; && binds tighter than
        // ||, so any other page size is rejected.
        if (api < 31 || !"arm64-v8a".equals(abi) || page != 4096L && page != 16384L) return null;
        if (panvkCandidate(name))
            return new WrathRTVulkanDriver(
                    "panvk-26.3.1-795ca7ff-dma-2",
                    "libimito_panvk.so",
                    "62c2b3f98ca987d5ab50b6f01e2d2c1c5b3ee995fe93666aa5da9415f65c3348");
        // The trailing non-digit-or-end group rejects a four-digit number such as "adreno 7400",
        // because the three captured digits may not be followed by another digit; a null name
        // becomes empty and never matches.
        Matcher match = Pattern.compile(
                "adreno\\s*(?:\\(tm\\))?\\s*([0-9]{3})(?:[^0-9]|$)")
                .matcher(name == null ? "" : name.toLowerCase(Locale.ROOT));
        if (!match.find()) return null;
        int model = Integer.parseInt(match.group(1));
        if (model == 840 || model == 830 || model == 829 || model == 825 || model == 810)
            return new WrathRTVulkanDriver(
                    "turnip-gen8-v38",
                    "libimito_turnip_gen8.so",
                    "7b0b16fb0c8fb7854868e77eb8b284a1e95789e32c1fd8b545ed91165bf78189");
        return model >= 600 && model < 800
                ? new WrathRTVulkanDriver(
                        "turnip-6xx7xx-r1",
                        "libimito_turnip_6xx7xx.so",
                        "65c95c05122a3c0528b8d5c9148633776a26eb9cde1c3440df1f9c66bcf6e6c8")
                : null;
    }

    /**
     * The name is trimmed and lowercased, then must start with mali or immortalis, a dash or
     * space, and a listed G model or G1-Ultra; the model must end the string or be followed by a
     * character that is not a letter or digit, so "Mali-G57 MC2" matches but "Mali-G570" does not.
     */
    private static boolean panvkCandidate(String name) {
        String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return Pattern.compile("^(?:mali|immortalis)[- ]g(?:52|57|68|71|72|76|77|78|510|610|710|615|715|620|720|625|725|925)(?:[^0-9a-z].*|$)")
                .matcher(value).matches()
                || value.matches("^(?:mali|immortalis)[- ]g1[- ]ultra(?:[^0-9a-z].*|$)");
    }

    /**
     * Appends the panvk driver id after a bar whenever the name qualifies for panvk, so panvk
     * devices and all others get distinct revision keys.
     */
    public static String revision(String name) {
        return panvkCandidate(name)
                ? "mesa-27-r1-interop-1|panvk-26.3.1-795ca7ff-dma-2"
                : "mesa-27-r1-interop-1";
    }

    /**
     * Hashes the file in 64 KiB chunks and compares the lowercase hex digest with the stored
     * sha256; a missing or unreadable file also yields null rather than throwing.
     */
    public File verifiedFile(String directory) {
        File result = new File(directory, file);
        try (FileInputStream in = new FileInputStream(result)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; )
                digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest())
                hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            return sha256.equals(hex.toString()) ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the base requirement or the linear-DMA requirement is met.
     */
    public static boolean usableVortek(int apiVersion, int flags) {
        return usable(apiVersion, flags) || testedLinearDma(apiVersion, flags);
    }

    /**
     * True only when the linear-DMA requirement alone holds: testedLinearDma passes and usable
     * does not.
     */
    public static boolean requiresLinearDma(int apiVersion, int flags) {
        return usableVortek(apiVersion, flags) && !usable(apiVersion, flags);
    }

    /**
     * Requires the exact turnip 6xx/7xx id and its hash together with the base requirement.
     */
    public static boolean classicAdrenoTurnipReady(String id, String sha256, int apiVersion, int flags) {
        return "turnip-6xx7xx-r1".equals(id)
                && "65c95c05122a3c0528b8d5c9148633776a26eb9cde1c3440df1f9c66bcf6e6c8".equals(sha256)
                && usable(apiVersion, flags);
    }

    public static boolean classicDmaOutputFails(long deviceId, String driverId, int apiVersion, int flags) {
        return deviceId == 1946292224L
                && "panvk-26.3.1-795ca7ff-dma-2".equals(driverId)
                && requiresLinearDma(apiVersion, flags);
    }

    public static boolean classicPanvkStartupExitMatches(long deviceId, int driverVersion, String driverSha256, int apiVersion, int flags) {
        return deviceId == 2424307729L && driverVersion == 134221824
                && "62c2b3f98ca987d5ab50b6f01e2d2c1c5b3ee995fe93666aa5da9415f65c3348".equals(driverSha256)
                && apiVersion == 4206592 && flags == 47;
    }

    public static boolean classicPanvkCorruptTiles(long deviceId, int driverVersion, String driverId, int apiVersion, int flags) {
        // The driverId argument is compared with the panvk driver id string; three exact deviceId, driverVersion and apiVersion
        // combinations qualify, all with flags equal to 31.
        return "panvk-26.3.1-795ca7ff-dma-2".equals(driverId) && flags == 31 && (
                deviceId == 1946292224L && driverVersion == 205524992 && (apiVersion == 4206955 || apiVersion == 4206592) ||
                deviceId == 3627024400L && driverVersion == 205524992 && apiVersion == 4210688 ||
                deviceId == 3362783232L && driverVersion == 184553472 && (apiVersion == 4206592 || apiVersion == 4210688)
        );
    }

    public static boolean classicPanvkExactTextures(long deviceId, int driverVersion, String driverSha256, long alternativeDriverVersion) {
        return "62c2b3f98ca987d5ab50b6f01e2d2c1c5b3ee995fe93666aa5da9415f65c3348".equals(driverSha256)
                && alternativeDriverVersion == 109060195L && ((deviceId == 3362783248L && driverVersion == 205524992)
                || (deviceId == 3362783232L && driverVersion == 184553472));
    }

    /**
     * Gated on the panvk id and one of the three probeClassicPanvkLinear pairs; the last argument
     * is then compared with exact values, and classicImportedPanvkLinear passes its apiVersion argument
     * there.
     */
    public static boolean classicPanvkNativePresentLoss(long deviceId, int driverVersion, String driverId, int apiVersion) {
        if (!"panvk-26.3.1-795ca7ff-dma-2".equals(driverId)
                || !probeClassicPanvkLinear(deviceId, driverVersion)) return false;
        return apiVersion == 4210688 || (apiVersion == 4206592
                && (deviceId == 3097694256L || deviceId == 3362783248L));
    }

    public static boolean classicImportedPanvkLinear(long deviceId, int driverVersion, String driverSha256, long alternativeDriverVersion, int apiVersion, int flags) {
        return "62c2b3f98ca987d5ab50b6f01e2d2c1c5b3ee995fe93666aa5da9415f65c3348".equals(driverSha256)
                && alternativeDriverVersion == 109060195L && testedLinearDma(apiVersion, flags)
                && classicPanvkNativePresentLoss(deviceId, driverVersion,
                "panvk-26.3.1-795ca7ff-dma-2", apiVersion);
    }

    /**
     * Probes a modern alternative only for a device with an eligible driver whose reported Vulkan
     * fails usableModern.
     */
    public static boolean shouldProbeModernAlternative(
            String name, int api, long page, String abi, int vulkanApi, int flags) {
        return eligible(name, api, page, abi) != null
                && !usableModern(vulkanApi, flags);
    }

    /**
     * Never probes from fallbackLevel 4 on or when no driver is eligible. Below fallbackLevel 2
     * a non-legacy setup passing usableVortek is left alone: fallbackLevel 1, usable, legacy
     * false gives false, while fallbackLevel 2 with the same inputs gives true.
     */
    public static boolean shouldProbeAlternative(
            String renderer, int api, long page, String abi,
            int vulkanApi, int flags, int fallbackLevel, boolean legacy) {
        if (fallbackLevel >= 4 || eligible(renderer, api, page, abi) == null) return false;
        if (fallbackLevel < 2 && usableVortek(vulkanApi, flags) && !legacy) {
            return false;
        }
        return true;
    }

    public static boolean classicAdrenoSystemArtifacts(
            long vendorId, long deviceId, long driverVersion, int apiVersion, int flags) {
        if (vendorId != 20803L || apiVersion != 4198528 || flags != 23) return false;
        return (deviceId == 117506048L && driverVersion == 2150002786L)
                || (deviceId == 117637122L && driverVersion == 2150002688L);
    }

    public static boolean probeClassicPanvkLinear(long deviceId, int driverVersion) {
        return deviceId == 3097694256L && driverVersion == 184553472
                || deviceId == 3362783248L && driverVersion == 205524992
                || deviceId == 3900702736L && driverVersion == 226496512;
    }

    /**
     * Version must reach the given packed floor and features must have bits 0, 1 and 5 (mask 0x23)
     * all set.
     */
    public static boolean testedLinearDma(int vkVersion, int vkFeatures) {
        return vkVersion >= 4202496 && (vkFeatures & 0x23) == 0x23;
    }

    /**
     * Higher version floor than usable, with bits 0, 1, 3 and 4 (mask 27) required.
     */
    public static boolean usableModern(int vkVersion, int vkFeatures) {
        return vkVersion >= 4206592 && (vkFeatures & 27) == 27;
    }

    /**
     * Lowest version floor, with bits 0, 1 and 4 (mask 19) required; features 0x13 pass, 0x11
     * fail.
     */
    public static boolean usable(int vkVersion, int vkFeatures) {
        return vkVersion >= 4198400 && (vkFeatures & 19) == 19;
    }
}
