/*
 * Device rules for the optional PanVK r10 Vulkan driver that the Forever client can use instead
 * of the system driver. hardware decides from the system probe facts and the SoC model whether the
 * driver may be probed at all; canProbe adds the user's request and a completed system stage;
 * probePassed checks the five values the r10 probe returns. suggestForOppo and experimental hold
 * the manufacturer and model table of devices on which the driver was tried.
 */
package com.caltania.wowmobile;

import com.caltania.core.NativePageLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class ForeverPanvkR10 {
    /** The bundled r10 driver; id and hash are the ones the game report records. */
    static final WrathRTVulkanDriver DRIVER = new WrathRTVulkanDriver(
            "panvk-27.0.0-devel-r10",
            "libimito_panvk_r10.so",
            "80ae6389944f70ed9c00c3274199612247728351bf9bad4cf0ea9c90ca4ef5c3");

    /** Build.SOC_MODEL values of the Immortalis SoCs the driver supports. */
    private static final List<String> SOCS = Arrays.asList("MT6983", "MT6985", "MT6989", "MT6991");

    /** OPPO models (Build.MODEL) on which the driver was tried; elsewhere it is experimental. */
    private static final List<String> TRIED = Arrays.asList("PHZ110", "PKB110", "PKC110");

    private ForeverPanvkR10() {}

    /**
     * The system probe must have proved a 64-bit process, a GLES3 readback and a supported page
     * size, on a Mali or Immortalis GPU inside one of the listed SoCs.
     */
    static boolean hardware(JSONObject facts, String soc) {
        if (facts == null || soc == null || !facts.optBoolean("arm64") || !facts.optBoolean("gles3")
                || !NativePageLayout.supported(facts.optLong("pageSize"))) return false;
        String renderer = facts.optString("renderer").trim().toLowerCase(Locale.ROOT);
        return renderer.matches("(?:mali|immortalis)[- ]g[0-9].*")
                && SOCS.contains(soc.trim().toUpperCase(Locale.ROOT));
    }

    /** The r10 stage runs only when asked for, after a completed system stage, on listed hardware. */
    static boolean canProbe(boolean requested, boolean systemComplete, JSONObject facts, String soc) {
        return requested && systemComplete && hardware(facts, soc);
    }

    /**
     * The probe returns api, driver, vendor, device and flags; the driver counts only when its api
     * and flags meet the modern Vulkan requirement that Forever needs.
     */
    static boolean probePassed(long[] vulkan) {
        return vulkan != null && vulkan.length == 5
                && WrathRTVulkanDriver.usableModern((int) vulkan[0], (int) vulkan[4]);
    }

    /**
     * The launcher suggests the driver once, before the user ever chose a driver, on a tried OPPO
     * model whose completed system probe matches the hardware rule.
     */
    static boolean suggestForOppo(JSONObject facts, String soc, String manufacturer, String model,
                                  boolean chosen) {
        return !chosen && facts != null && "complete".equals(facts.optString("systemProbeState"))
                && hardware(facts, soc) && tried(manufacturer, model);
    }

    /** Every device outside the tried table gets the driver labelled experimental. */
    static boolean experimental(String manufacturer, String model) {
        return !tried(manufacturer, model);
    }

    private static boolean tried(String manufacturer, String model) {
        return "oppo".equalsIgnoreCase(manufacturer == null ? "" : manufacturer.trim())
                && model != null && TRIED.contains(model.trim().toUpperCase(Locale.ROOT));
    }
}
