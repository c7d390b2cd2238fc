/*
 * Gathers device facts in its own service process and reports them through a ResultReceiver passed
 * as the "result" extra. inspect() first sends code 0 carrying the lifetime binder. A worker
 * thread then collects memory, build, CPU and ABI facts, runs the EGL probe, and sends them as
 * JSON under code 1. Only if the GLES3 readback succeeded does it load the native library and add
 * Vulkan fields. Code 2 always follows with whatever was collected, because exceptions and linkage
 * errors are swallowed; a native fault in the Vulkan probe ends the process after code 1 has gone
 * out.
 */
package com.caltania.wowmobile;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.system.Os;
import android.system.OsConstants;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Isolates Android/EGL/Vulkan probing from the UI process. If a malformed ICD
 * faults, only this service's process dies.
 */
public final class WrathRTHardwareProbeService extends Service {
    /**
     * A plain Binder returned from onBind and also sent to the client with code 0.
     */
    private final IBinder lifetime = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        inspect(intent);
        return lifetime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a result receiver there is nothing to report, so the
        // service does not retain itself.
        if (intent == null || !intent.hasExtra("result")) stopSelf(startId);
        else inspect(intent);
        return START_NOT_STICKY;
    }

    private void inspect(Intent intent) {
        ResultReceiver result = intent == null ? null : intent.getParcelableExtra("result");
        // Requests without a receiver return before any probing starts.
        if (result == null) return;
        Bundle lifetimeReply = new Bundle();
        lifetimeReply.putBinder("lifetime", lifetime);
        result.send(0, lifetimeReply);
        new Thread(() -> {
            JSONObject facts = new JSONObject();
            try {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = getSystemService(ActivityManager.class);
                activityManager.getMemoryInfo(memory);
                facts.put("ramBytes", memory.totalMem);
                facts.put("lowRamDevice", activityManager.isLowRamDevice());
                facts.put("androidApi", Build.VERSION.SDK_INT).put("manufacturer", Build.MANUFACTURER)
                        .put("model", Build.MODEL).put("socModel", Build.SOC_MODEL)
                        .put("socManufacturer", Build.SOC_MANUFACTURER);
                facts.put("cpuCount", Runtime.getRuntime().availableProcessors());
                long configuredCores = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF);
                facts.put("configuredCores", configuredCores);
                // A failed sysconf, which returns a negative value, or a count above 64 is passed
                // on as 0 instead.
                facts.put("performanceCores", WrathRTCpuTopology.readPerformanceCores((int) (configuredCores > 0 && configuredCores <= 64 ? configuredCores : 0)));
                facts.put("pageSize", Os.sysconf(OsConstants._SC_PAGESIZE));
                String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
                // True only when the first listed ABI is arm64-v8a and this process itself runs
                // 64-bit.
                facts.put("primaryAbi", abi).put("arm64", "arm64-v8a".equals(abi) && android.os.Process.is64Bit());
                probeGl(facts);
                // Report the basic facts before the optional Vulkan ICD probe.
                send(result, 1, facts);
                // A missing or false "gles3" key, for example after an early return in probeGl,
                // skips loading the native library entirely.
                if (facts.optBoolean("gles3")) {
                    System.loadLibrary("caltania");
                    long[] vulkan = probeVulkan(getApplicationInfo().nativeLibraryDir, null);
                    // The five values go by position to vkApi, vkDriver, vkVendor, vkDevice and
                    // vkFlags. A null or differently sized result adds nothing.
                    if (vulkan != null && vulkan.length == 5) {
                        facts.put("vkApi", vulkan[0]).put("vkDriver", vulkan[1]).put("vkVendor", vulkan[2])
                                .put("vkDevice", vulkan[3]).put("vkFlags", vulkan[4]);
                    }
                }
            } catch (Exception | LinkageError ignored) {
            }
            send(result, 2, facts);
        }, "WrathRTHardwareProbe").start();
    }

    private static void send(ResultReceiver result, int code, JSONObject facts) {
        Bundle reply = new Bundle();
        reply.putString("facts", facts.toString());
        result.send(code, reply);
    }

    private static void probeGl(JSONObject facts) throws Exception {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) return;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        // Any early return leaves "gles3" unset, which the caller reads as false. The finally
        // releases whatever was created, even if nothing was ever made current.
        try {
            int[] version = new int[2], count = new int[1];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return;
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for a single config that supports pbuffers, renders GLES3 and has at least 8
            // bits each of red, green and blue.
            if (!EGL14.eglChooseConfig(display, new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE }, 0,
                    configs, 0, 1, count, 0) || count[0] == 0) return;
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE || !EGL14
                    .eglMakeCurrent(display, surface, surface, context)) return;
            facts.put("renderer", GLES20.glGetString(GLES20.GL_RENDERER));
            facts.put("glVersion", GLES20.glGetString(GLES20.GL_VERSION));
            facts.put("glVendor", GLES20.glGetString(GLES20.GL_VENDOR));
            // Two slots are needed because GL_MAX_VIEWPORT_DIMS returns a width and a height; the
            // other queries fill only slot 0.
            int[] limits = new int[2];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, limits, 0);
            facts.put("maxTextureSize", limits[0]);
            GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, limits, 0);
            facts.put("maxRenderbufferSize", limits[0]);
            GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, limits, 0);
            facts.put("maxViewportWidth", limits[0]).put("maxViewportHeight", limits[1]);
            // Prove a real GLES3 draw/readback, not only a loaded driver.
            GLES20.glClearColor(16f / 255f, 32f / 255f, 48f / 255f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            ByteBuffer pixel = ByteBuffer.allocateDirect(4);
            GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
            // Each channel may be off by one to allow for rounding. A readback of 17, 32, 47
            // passes; a red value of 18 fails.
            facts.put("gles3", GLES20.glGetError() == 0 && Math.abs((pixel.get(0) & 0xff) - 16) <= 1
                    && Math.abs((pixel.get(1) & 0xff) - 32) <= 1
                    && Math.abs((pixel.get(2) & 0xff) - 48) <= 1);
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            EGL14.eglReleaseThread();
        }
    }

    static native long[] probeVulkan(String nativeLibraryDir, String customDriverPath);

    static native long[] probePanvkPresentationRetry(String nativeLibraryDir, String driverPath);

    static native long[] probeForeverPanvkR10(String nativeLibraryDir, String driverPath);

    /**
     * Killing the process on destroy also stops any probe thread still running and discards all
     * driver state.
     */
    @Override public void onDestroy() { super.onDestroy(); android.os.Process.killProcess(android.os.Process.myPid()); }
}
