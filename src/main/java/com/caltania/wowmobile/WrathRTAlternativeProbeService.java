/*
 * Runs GPU driver probes inside this service's process and reports results through a
 * ResultReceiver passed in the intent's "result" extra. Each request is first acknowledged with
 * code 0, carrying a Binder under "lifetime". A background thread then probes and sends code 2
 * with the outcome. The base service checks Vulkan driver eligibility and writes a probe state
 * into the "facts" JSON, while the ForeverR10 subclass runs one fixed-driver probe under a
 * 16-second kill deadline.
 */
package com.caltania.wowmobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

import org.json.JSONObject;

public class WrathRTAlternativeProbeService extends Service {
    /**
     * The subclass declares no members; being an instance of it is what sends inspect down the R10
     * path.
     */
    public static final class ForeverR10 extends WrathRTAlternativeProbeService {}
    /**
     * The same Binder goes to the caller in the code 0 bundle and is returned from onBind, so the
     * caller holds one object for the life of this service.
     */
    private final IBinder lifetime = new Binder();
    /**
     * Set on the first R10 request, so later requests to the same instance are ignored. It also
     * routes inspect to probeForeverR10, and it is never set for the base class.
     */
    private boolean startedR10;
    @Override public IBinder onBind(Intent intent) { inspect(intent); return lifetime; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a receiver stops only this start id. START_NOT_STICKY means a killed
        // process is not restarted with a null intent.
        if (intent == null || !intent.hasExtra("result")) stopSelf(startId); else inspect(intent);
        return START_NOT_STICKY;
    }
    private void inspect(Intent intent) {
        ResultReceiver result = intent == null ? null : intent.getParcelableExtra("result");
        if (result == null) return;
        if (this instanceof ForeverR10) {
            if (startedR10) return;
            startedR10 = true;
            // Hard deadline: the R10 probe process is killed after 16 seconds.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    android.os.Process.killProcess(android.os.Process.myPid()), 16_000);
        }
        Bundle accepted = new Bundle();
        accepted.putBinder("lifetime", lifetime);
        result.send(0, accepted);
        // The code 0 acknowledgement is already sent at this point, so on both paths the caller
        // gets code 0 before code 2.
        if (startedR10) { new Thread(() -> probeForeverR10(intent, result), "ForeverPanvkR10Probe").start(); return; }
        new Thread(() -> {
            JSONObject facts = null;
            try {
                facts = new JSONObject(intent.getStringExtra("facts"));
                WrathRTProbeDiagnostics.resetAlternative(facts);
                String[] abis = Build.SUPPORTED_ABIS;
                String primaryAbi = abis.length == 0 ? "" : abis[0];
                long pageBytes = Os.sysconf(OsConstants._SC_PAGESIZE);
                WrathRTVulkanDriver driver = WrathRTVulkanDriver.eligible(
                        facts.optString("renderer"), Build.VERSION.SDK_INT,
                        pageBytes, primaryAbi);
                String nativeDir = getApplicationInfo().nativeLibraryDir;
                File driverFile = driver == null ? null : driver.verifiedFile(nativeDir);
                // The checks run in order: no eligible driver, then missing GLES3 or a 32-bit
                // process, then an unverified file. Native code is loaded only when all three
                // pass.
                if (driver == null) facts.put("alternativeProbeState", "ineligible");
                else if (!facts.optBoolean("gles3") || !android.os.Process.is64Bit()) facts.put(
                        "alternativeProbeState", "prerequisites_failed");
                else if (driverFile == null) facts.put("alternativeProbeState", "library_unavailable");
                else {
                    System.loadLibrary("caltania");
                    boolean retryRequested = intent.getBooleanExtra("retryLinearPanvk", false);
                    // The retry is used only with the panvk driver file; a retry request for any
                    // other driver falls back to probeVulkan.
                    boolean invokeRetry = retryRequested && "libimito_panvk.so".equals(driver.file);
                    long[] vulkan;
                    // try-with-resources closes the environment before the results are recorded,
                    // even if the probe throws.
                    try (ImitoDriverEnvironment environment = ImitoDriverEnvironment.open(
                            facts.optString("renderer"), Build.MANUFACTURER, driverFile.getAbsolutePath())) {
                        vulkan = invokeRetry ?
                                WrathRTHardwareProbeService.probePanvkPresentationRetry(nativeDir, driverFile.getAbsolutePath())
                                : WrathRTHardwareProbeService.probeVulkan(nativeDir, driverFile.getAbsolutePath());
                    }
                    WrathRTProbeDiagnostics.alternativeResult(facts, driver, vulkan);
                    // The retest flag is set only when the retry returns exactly five values.
                    if (invokeRetry && vulkan != null && vulkan.length == 5)
                        facts.put("alternativePresentationRetested", true);
                }
            } catch (LinkageError error) {
                // LinkageError is not an Exception, so it needs its own catch. If parsing facts
                // failed, facts stays null and code 2 is sent with an empty bundle.
                try { if (facts != null) facts.put("alternativeProbeState", "native_link_error"); } catch (Exception ignored) {}
            }
            catch (Exception error) {
                try { if (facts != null) facts.put("alternativeProbeState", "java_error"); } catch (Exception ignored) {}
            }
            Bundle state = new Bundle();
            if (facts != null) state.putString("facts", facts.toString());
            result.send(2, state);
        }, "WrathRTAlternativeProbe").start();
    }
    /**
     * Any failure or a failing probe sends code 2 with an empty bundle. The "identity" and
     * "vulkan" keys are present only when probePassed accepts the result.
     */
    private void probeForeverR10(Intent intent, ResultReceiver result) {
        Bundle state = new Bundle();
        try {
            JSONObject facts = new JSONObject(intent.getStringExtra("facts"));
            if (android.os.Process.is64Bit() && ForeverPanvkR10.hardware(facts, Build.SOC_MODEL)) {
                String nativeDir = getApplicationInfo().nativeLibraryDir;
                File driver = ForeverPanvkR10.DRIVER.verifiedFile(nativeDir);
                if (driver != null) {
                    System.loadLibrary("caltania");
                    long[] vulkan = WrathRTHardwareProbeService.probeForeverPanvkR10(
                            nativeDir, driver.getAbsolutePath());
                    if (ForeverPanvkR10.probePassed(vulkan)) {
                        state.putString("identity", "80acd461bdf07f5fb99af5c7f516e272103340b6775c22dcd347a6d418c7ac0d");
                        state.putLongArray("vulkan", vulkan);
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {}
        result.send(2, state);
    }
    @Override public void onDestroy() {
        super.onDestroy();
        // Killing the process also ends any probe thread still running and discards the native
        // library it loaded.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
