/*
 * Checks pure decision functions of the hardware policies against fixed device facts. It covers
 * when the PanVK R10 driver fits, may be probed, passes its probe, is suggested or counts as
 * experimental. It also covers when the FEX runtime picks a graphics path by itself, and the
 * exact-match rule for the classic compatibility startup. No device or driver runs; every input is
 * a literal.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device tables and rules of the hardware policies. */
@RunWith(RobolectricTestRunner.class)
public class HardwarePolicyTest {
    /**
     * Device facts that pass every general check: 64-bit, GLES 3, a completed system probe, plus
     * the given renderer and page size. Each assertion varies one of these.
     */
    private static JSONObject facts(String renderer, long pageSize) throws Exception {
        return new JSONObject().put("arm64", true).put("gles3", true).put("pageSize", pageSize)
                .put("renderer", renderer).put("systemProbeState", "complete");
    }

    @Test
    public void panvkR10NeedsListedMaliSocAndModernProbe() throws Exception {
        JSONObject mali = facts("Immortalis-G720 MC12", 4096);
        // The same renderer passes on one system-on-chip model and fails on another, so the chip
        // model must be on the list.
        assertTrue(ForeverPanvkR10.hardware(mali, "MT6989"));
        assertFalse(ForeverPanvkR10.hardware(mali, "MT6878"));
        assertFalse(ForeverPanvkR10.hardware(facts("Adreno (TM) 740", 4096), "MT6989"));
        // 64 KiB pages reject the driver regardless of renderer.
        assertFalse(ForeverPanvkR10.hardware(facts("Mali-G710 MC10", 65536), "MT6983"));
        // put changes the shared mali object, so the next line restores gles3 before the probe
        // checks reuse it.
        assertFalse(ForeverPanvkR10.hardware(mali.put("gles3", false), "MT6989"));
        mali.put("gles3", true);
        // Probing needs both flags true in addition to fitting hardware.
        assertTrue(ForeverPanvkR10.canProbe(true, true, mali, "MT6989"));
        assertFalse(ForeverPanvkR10.canProbe(false, true, mali, "MT6989"));
        assertFalse(ForeverPanvkR10.canProbe(true, false, mali, "MT6989"));

        // The probe result must have exactly five values matching the expected ones. A different
        // last or first value, a shorter array or null all fail.
        assertTrue(ForeverPanvkR10.probePassed(new long[] {4206592, 113246208, 5045, 1, 27}));
        assertFalse(ForeverPanvkR10.probePassed(new long[] {4206592, 113246208, 5045, 1, 19}));
        assertFalse(ForeverPanvkR10.probePassed(new long[] {4202496, 113246208, 5045, 1, 27}));
        assertFalse(ForeverPanvkR10.probePassed(new long[] {4206592, 113246208, 5045, 27}));
        assertFalse(ForeverPanvkR10.probePassed(null));

        // Suggested once, only on a tried OPPO model; elsewhere the driver is experimental.
        assertTrue(ForeverPanvkR10.suggestForOppo(mali, "MT6989", "OPPO", "PHZ110", false));
        assertFalse(ForeverPanvkR10.suggestForOppo(mali, "MT6989", "OPPO", "PHZ110", true));
        assertFalse(ForeverPanvkR10.suggestForOppo(mali, "MT6989", "vivo", "PHZ110", false));
        assertFalse(ForeverPanvkR10.suggestForOppo(mali.put("systemProbeState", "timed_out"),
                "MT6989", "OPPO", "PHZ110", false));
        // The model that gets the suggestion is not labelled experimental, while another model of
        // the same maker is.
        assertFalse(ForeverPanvkR10.experimental("OPPO", "PHZ110"));
        assertTrue(ForeverPanvkR10.experimental("OPPO", "CPH2305"));
    }

    @Test
    public void fexNeedsOneValidatedGraphicsPath() {
        // A measured system driver outside the broken-geometry table.
        assertTrue(FexGraphicsPolicy.automatic(34, "arm64-v8a", 4096, 0x5143, 0x43050a01, 1, 0, 0, false, false));
        assertFalse(FexGraphicsPolicy.automatic(34, "arm64-v8a", 4096, 0x5143, 0x43050a01, 1, 0, 0, false, true));
        assertFalse(FexGraphicsPolicy.automatic(34, "x86_64", 4096, 0x5143, 0x43050a01, 1, 0, 0, false, false));
        assertFalse(FexGraphicsPolicy.automatic(34, "arm64-v8a", 65536, 0x5143, 0x43050a01, 1, 0, 0, false, false));
        assertFalse(FexGraphicsPolicy.automatic(34, "arm64-v8a", 4096, 0, 0, 0, 0, 0, false, false));
        // A listed system driver needs the verified, usable alternative.
        assertTrue(FexGraphicsPolicy.systemGeometryBroken(5045, 3097694256L, 184553472));
        assertFalse(FexGraphicsPolicy.systemGeometryBroken(5045, 3097694256L, 205524992));
        // For a listed driver, the alternative must both carry the expected last value (0x13, not
        // 0x11) and have the first flag set. Only then, here with 16 KiB pages, does FEX choose it
        // automatically.
        assertFalse(FexGraphicsPolicy.automatic(34, "arm64-v8a", 4096, 5045, 3097694256L, 184553472, 4206592, 0x13, false, false));
        assertFalse(FexGraphicsPolicy.automatic(34, "arm64-v8a", 4096, 5045, 3097694256L, 184553472, 4206592, 0x11, true, false));
        assertTrue(FexGraphicsPolicy.automatic(34, "arm64-v8a", 16384, 5045, 3097694256L, 184553472, 4206592, 0x13, true, false));
    }

    @Test
    public void compatibilityStartupOnlyOnListedDeviceAndDriver() {
        // Every field must match: another model, API 32, a driver value one higher or a different
        // last value each fail.
        assertTrue(ClassicStartupCompatibility.matches("samsung", "SM-S901B", "s5e9925", 34, 5197, 73400832, 104865831, 4206592, 0x1b));
        assertFalse(ClassicStartupCompatibility.matches("samsung", "SM-S911B", "s5e9925", 34, 5197, 73400832, 104865831, 4206592, 0x1b));
        assertFalse(ClassicStartupCompatibility.matches("samsung", "SM-S901B", "s5e9925", 32, 5197, 73400832, 104865831, 4206592, 0x1b));
        assertFalse(ClassicStartupCompatibility.matches("samsung", "SM-S901B", "s5e9925", 34, 5197, 73400832, 104865832, 4206592, 0x1b));
        assertFalse(ClassicStartupCompatibility.matches("samsung", "SM-S901B", "s5e9925", 34, 5197, 73400832, 104865831, 4206592, 0x11));
    }
}
