/*
 * Runs one measurement of a driver stage in ClassicVulkanProbeService and gives the result, or
 * null, to a callback. run drives a WrathRTProbeSequence with a Backend that starts the service,
 * receives its replies through a ResultReceiver on MAIN, and stops it. The Backend links to the
 * service's lifetime binder, so the death of the service process completes a pending result or
 * stop. If a stop sees no such death within four seconds, the static unavailable flag is set, and
 * every later run reports null without starting anything.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.io.File;
import java.util.function.Consumer;

/** Measures one verified driver library through ClassicVulkanProbeService. */
final class ClassicVulkanProbe {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set when a stop times out and never cleared by this class, so it disables probing for the
     * rest of the process.
     */
    static boolean unavailable;

    static void run(Context app, File stage, ClassicVulkanPackage.Descriptor descriptor,
                    ClassicVulkanDrivers.Task task, Consumer<long[]> output) {
        if (unavailable || task.cancelled()) { output.accept(null); return; }
        new WrathRTProbeSequence<>(new Backend(descriptor, app, stage, task), data -> false,
                measured -> output.accept(unavailable || task.cancelled()? null:measured)).start();
    }

    private static final class Backend implements WrathRTProbeSequence.Backend<long[]> {
        final ClassicVulkanPackage.Descriptor descriptor; final Context app;
        final File stage; final ClassicVulkanDrivers.Task task; final IBinder owner;
        WrathRTProbeSequence.Result<long[]> result; IBinder lifetime;
        boolean stopping, dead; Runnable stopped, deathTimeout;
        Backend(ClassicVulkanPackage.Descriptor descriptor, Context app, File stage,
                ClassicVulkanDrivers.Task task) {
            this.descriptor = descriptor; this.app = app; this.stage = stage; this.task = task;
            this.owner = new Binder();
        }
        void died() {
            // dead ignores a second death notice; a death finishes a pending stop at once and
            // removes the four-second timeout.
            if (dead) return; dead = true;
            if (deathTimeout != null) MAIN.removeCallbacks(deathTimeout);
            if (result != null) result.receive(true, null);
            if (stopped != null) { Runnable done = stopped; stopped = null; done.run(); }
        }
        @Override public void start(WrathRTProbeSequence.Stage item,
                                    long[] ignored,
                                    WrathRTProbeSequence.Result<long[]> output) {
            result = output;
            ResultReceiver receiver = new ResultReceiver(MAIN) {
                @Override protected void onReceiveResult(int code, Bundle value) {
                    // Replies are acted on only if their identity equals the expected library
                    // hash, so replies that name another library are ignored.
                    if (value == null || !descriptor.librarySha256.equals(
                            value.getString("identity"))) return;
                    // Code 0 is the ready reply carrying the service's lifetime binder; code 2
                    // carries the measurement, which is absent after a failed probe, so receive
                    // gets null.
                    if (code == 0) {
                        lifetime = value.getBinder("lifetime");
                        if (lifetime != null) try {
                            // The death callback is posted to MAIN so that died runs on the same
                            // thread as the receiver; a failed link is treated as an immediate
                            // death.
                            lifetime.linkToDeath(() -> MAIN.post(Backend.this::died), 0);
                        } catch (RemoteException failure) { MAIN.post(Backend.this::died); }
                        if (stopping) stopService();
                    } else if (code == 2 && !stopping) {
                        output.receive(true, value.getLongArray("measured"));
                    }
                }
            };
            Bundle statement = new Bundle(); statement.putBinder("lifetime", owner);
            app.startService(new Intent(app, ClassicVulkanProbeService.class)
                    .putExtra("stage", stage.getName())
                    .putExtra("identity", descriptor.librarySha256).putExtra("owner", statement)
                    .putExtra("result", receiver));
        }
        @Override public void stop(WrathRTProbeSequence.Stage item, Runnable done) {
            stopping = true; stopped = done; stopService();
            if (dead) { stopped = null; done.run(); return; }
            deathTimeout = () -> {
                // stopped is already null if a death completed the stop; otherwise the service did
                // not die within four seconds and probing is disabled.
                if (stopped == null) return; unavailable = true;
                Runnable next = stopped; stopped = null; next.run();
            };
            MAIN.postDelayed(deathTimeout, 4000L);
        }
        void stopService() { try { app.stopService(new Intent(
                app, ClassicVulkanProbeService.class)); } catch (RuntimeException ignored) {} }
        @Override public void deadline(Runnable stop) {
            MAIN.postDelayed(stop, 20000L); task.probeStop(stop);
        }
        @Override public void cancelDeadline(Runnable stop) {
            MAIN.removeCallbacks(stop); task.probeStop(null);
        }
    }
}
