package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLES20;
import android.system.OsConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVMRuntime;

/** The device check: probe services started as the app starts them, native device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrathRTHardwareTest.Gpu.class)
public class WrathRTHardwareTest {
    /** The GLES side of the same capable device: an Adreno 740 that clears and reads back. */
    @Implements(GLES20.class)
    public static class Gpu extends ShadowGLES20 {
        private static final byte[] clear = new byte[4];

        @Implementation protected static String glGetString(int name) {
            return name == GLES20.GL_RENDERER ? "Adreno (TM) 740"
                    : name == GLES20.GL_VERSION ? "OpenGL ES 3.2 V@0744.0" : "Qualcomm";
        }
        @Implementation protected static void glGetIntegerv(int name, int[] values, int offset) {
            values[offset] = 16384;
            if (name == GLES20.GL_MAX_VIEWPORT_DIMS) values[offset + 1] = 16384;
        }
        @Implementation protected static void glClearColor(float r, float g, float b, float a) {
            float[] color = {r, g, b, a};
            for (int i = 0; i < 4; i++) clear[i] = (byte) Math.round(color[i] * 255);
        }
        @Implementation protected static void glClear(int mask) {}
        @Implementation protected static void glReadPixels(int x, int y, int w, int h, int format,
                                                           int type, Buffer pixels) {
            ((ByteBuffer) pixels).put(clear, 0, 4).rewind();
        }
        @Implementation protected static int glGetError() { return 0; }
    }

    private Application app;

    @Before
    public void device() throws Exception {
        LauncherDevice.freshHardwareCheck();
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setSystemOnChipModel("SM8550");
        ShadowVMRuntime.setIs64Bit(true);
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096L);
    }

    /**
     * Runs the probe service the app just started, in the way its own process would: the result
     * comes back through the app's receiver, and when the app stops the service its process dies,
     * which the lifetime binder the app holds reports.
     */
    private <T extends android.app.Service> void runStartedService(Class<T> type) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        assertEquals(type.getName(), LauncherDevice.runProbe(app, started).getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void deviceCheckPassesAndSavesFactsThenLadderSteps() throws Exception {
        AtomicReference<String> result = new AtomicReference<>("pending");
        WrathRTHardware.inspect(app, result::set);
        runStartedService(WrathRTHardwareProbeService.class);
        // A usable system driver needs no alternative stage: the check ends after one service.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(result.get());

        JSONObject saved = new JSONObject(app.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .getString("facts", "{}"));
        assertEquals("Adreno (TM) 740", saved.getString("renderer"));
        assertTrue(saved.getBoolean("arm64") && saved.getBoolean("gles3"));
        assertEquals(4206592, saved.getInt("vkApi"));
        assertEquals(0x5143, saved.getInt("vkVendor"));
        assertEquals("complete", saved.getString("systemProbeState"));
        assertEquals("system_usable", saved.getString("alternativeProbeState"));
        assertFalse(WrathRTHardware.usesAlternative(app));
        assertNull(WrathRTHardware.selectedVulkanPath(app));

        // FEX runs on the measured system driver until a FEX failure is recorded.
        assertTrue(WrathRTHardware.useFex(app));
        assertNull(WrathRTHardware.fexVulkanPath(app));
        assertTrue(WrathRTHardware.disableFailedFex(app));
        assertFalse(WrathRTHardware.useFex(app));

        // Fallback ladder on the system driver: DXVK 2.4.1 -> 1.10.3 (level 1) -> GL (level 2),
        // and a GL profile is never escalated.
        assertEquals("version=2.4.1,framerate=0", WrathRTHardware.profile(app).wrapperConfig);
        assertTrue(WrathRTHardware.useFallback(app));
        assertEquals(1, WrathRTHardware.graphicsFallbackLevel(app, null));
        assertEquals("version=1.10.3,framerate=0", WrathRTHardware.profile(app).wrapperConfig);
        assertTrue(WrathRTHardware.useFallback(app));
        assertEquals(2, WrathRTHardware.graphicsFallbackLevel(app, null));
        assertTrue(WrathRTHardware.profile(app).legacyGlsl);
        assertFalse(WrathRTHardware.useFallback(app));

        // From level 2 the next check also starts the alternative probe, which finds the bundled
        // Turnip library missing here and leaves the system driver in use.
        result.set("pending");
        WrathRTHardware.inspect(app, result::set);
        runStartedService(WrathRTHardwareProbeService.class);
        runStartedService(WrathRTAlternativeProbeService.class);
        assertNull(result.get());
        assertEquals("library_unavailable", WrathRTHardware.probeObservations(app)
                .getString("alternativeProbeState"));
        assertFalse(WrathRTHardware.usesAlternative(app));
        assertTrue(WrathRTHardware.retrySupportedVulkan(app));
        assertEquals(0, WrathRTHardware.graphicsFallbackLevel(app, null));
    }
}
