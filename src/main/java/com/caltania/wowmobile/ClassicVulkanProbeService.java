/*
 * Validates the start intent, replies at once with its own lifetime binder, then probes the staged
 * library on a background thread and reports the result. The process kills itself when the
 * caller's binder dies, 25 seconds after start, or when the service is destroyed, so the native
 * probe cannot keep running long after its caller.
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
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.caltania.core.NativeRuntime;

import java.io.File;

public final class ClassicVulkanProbeService extends Service {
    private final android.os.IBinder lifetime = new Binder();
    /**
     * Only the first start command is acted on; later ones return without touching the running
     * probe.
     */
    private boolean started;

    @Override public IBinder onBind(Intent ignored) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (started) return START_NOT_STICKY;
        started = true;
        ResultReceiver result = intent==null? null:
                intent.getParcelableExtra("result");
        String identity = intent==null? null:intent.getStringExtra("identity");
        String name = intent==null? null:intent.getStringExtra("stage");
        Bundle owner = intent==null? null:intent.getBundleExtra("owner");
        IBinder parent = owner==null? null:owner.getBinder("lifetime");
        // identity must be 64 lowercase hex digits and the stage name "stage-" plus 32 more, so
        // the name cannot contain path separators.
        if (result == null || identity == null || !identity.matches("[a-f0-9]{64}") ||
                parent == null || name==null || !name.matches("stage-[a-f0-9]{32}")) {
            stopSelf(startId); return START_NOT_STICKY;
        }
        Runnable exit = () -> Process.killProcess(Process.myPid());
        try { parent.linkToDeath(exit::run, 0); }
        catch (RemoteException failure) { stopSelf(startId); return START_NOT_STICKY; }
        // This 25-second kill runs whatever the probe's state, and it comes after the caller's own
        // 20-second stop deadline.
        new Handler(Looper.getMainLooper()).postDelayed(exit, 25_000L);
        Bundle ready = new Bundle(); ready.putBinder("lifetime", lifetime);
        ready.putString("identity", identity); result.send(0, ready);
        new Thread(() -> {
            long[] value = null;
            try {
                File stage = ClassicVulkanDrivers.child(
                        ClassicVulkanDrivers.root(this), name);
                // The stage is verified before the library loads and again after the probe, and
                // the value is kept only if both checks yield the requested hash; a process that
                // is not 64-bit never probes.
                ClassicVulkanPackage.Descriptor descriptor = ClassicVulkanPackage.verify(
                        stage, Build.VERSION.SDK_INT, NativeRuntime.pageSize());
                if (identity.equals(descriptor.librarySha256) && Process.is64Bit()) {
                    File library = ClassicVulkanDrivers.child(stage, descriptor.libraryName);
                    System.loadLibrary("caltania");
                    value = WrathRTHardwareProbeService.probeVulkan(
                            getApplicationInfo().nativeLibraryDir, library.getAbsolutePath());
                    ClassicVulkanPackage.Descriptor after = ClassicVulkanPackage.verify(
                            stage, Build.VERSION.SDK_INT, NativeRuntime.pageSize());
                    if (!identity.equals(after.librarySha256)) value = null;
                }
            } catch (Exception | LinkageError ignored) {
                value = null;
            }
            Bundle output = new Bundle(); output.putString("identity", identity);
            if (value != null) output.putLongArray("measured", value);
            // Code 2 is sent after every finished attempt, and a bundle without "measured" tells
            // the caller that probing failed.
            result.send(2, output);
        }, "ImitoCustomVulkanProbe").start();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { super.onDestroy(); Process.killProcess(Process.myPid()); }
}
