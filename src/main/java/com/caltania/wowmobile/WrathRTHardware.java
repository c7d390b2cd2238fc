/*
 * Probes the device's graphics stack in separate service processes and caches the merged result as
 * a JSON facts object, both in memory and in the "wrathrt_hardware" preferences. From those facts
 * it decides the Vulkan driver, the fallback levels, FEX use, and the performance and display
 * policy. inspect moves every request onto the main thread and folds overlapping requests into one
 * WrathRTProbeSequence run. That run uses a backend that starts each stage as a service, watches
 * its lifetime binder and enforces timeouts, then hands one error string to every waiting caller.
 * Every persisted decision key ends with fingerprint(), so stored fallback records stop applying
 * once the build, measured driver values or profile tags change. The query methods re-read
 * facts(context) on each call and combine the stored level with WrathRTVulkanDriver predicates.
 */
package com.caltania.wowmobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.Display;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.caltania.core.NativePageLayout;
import com.caltania.core.NativeRuntime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WrathRTHardware {
    /**
     * All probe bookkeeping and result delivery is posted here, so the static state below is only
     * touched on the main thread and needs no locking.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Callbacks of every caller waiting on the probe in flight. A non-empty list means a probe is
     * running, and it is emptied just before the callbacks run.
     */
    private static final ArrayList<Consumer<String>> waiting = new ArrayList<>();
    /**
     * Union of the includeAlternative flags of all callers joined to the current run. The
     * decision, completion and start paths read it, and it is reset to false when the run
     * completes.
     */
    private static boolean modernProbeRequested;
    /**
     * Union of the includePanvkR10 flags for the current run. It is read by the R10 stage
     * predicate and reset at completion.
     */
    private static boolean foreverPanvkR10Requested;
    /**
     * Latest probe result, including the in-memory-only R10 proof. It is volatile because it is
     * written on the main thread but read by facts(context) from any thread, and it becomes null
     * when a probe yields nothing, so readers then fall back to preferences.
     */
    private static volatile JSONObject facts;

    /**
     * Plain probe with neither the modern alternative nor the R10 stage requested; done receives
     * null on success or a user-facing error message.
     */
    public static void inspect(Context context, @Nullable Consumer<String> done) {
        inspect(context, false, false, done);
    }

    /**
     * Same probe, but also asks the sequence to consider the modern alternative driver and, when
     * includePanvkR10 is set, the Forever R10 stage.
     */
    public static void inspectForForever(Context context, boolean includePanvkR10, @Nullable Consumer<String> done) {
        inspect(context, true, includePanvkR10, done);
    }

    private static void inspect(Context context, boolean includeAlternative, boolean includePanvkR10,
                                 @Nullable Consumer<String> done) {
        // The application context is captured by lambdas and service callbacks that outlive this
        // call, so only it is kept.
        Context app = context.getApplicationContext();
        // Requests from other threads are re-posted so the shared static state is only touched on
        // the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> inspect(app, includeAlternative, includePanvkR10, done));
            return;
        }
        // Flags are merged even when a probe is already running; they only affect the running
        // sequence at points that read them after this call.
        modernProbeRequested |= includeAlternative;
        foreverPanvkR10Requested |= includePanvkR10;
        waiting.add(done);
        // Only the first caller of a run builds and starts the sequence; later callers just wait
        // for the same result.
        if (waiting.size() > 1) return;

        WrathRTProbeDiagnostics diagnostics = new WrathRTProbeDiagnostics();
        // Single-element arrays let the decision lambda hand values to the completion lambda,
        // because captured locals must be effectively final.
        String[] expectedFingerprint = new String[1];
        WrathRTVulkanDriver[] requestedDriver = new WrathRTVulkanDriver[1];
        // Runs once when the sequence ends, with the merged facts or null, then records
        // diagnostics, persists facts and notifies every waiting caller.
        Consumer<JSONObject> complete = json -> {
            WrathRTVulkanDriver driver = requestedDriver[0];
            // Recovery is counted only when a Panvk recovery probe was claimed in this run and the
            // result has the same fingerprint. The alternative must also have passed with the same
            // driver id and hash and be usable. The stored fallback level is removed only after
            // all earlier conditions hold, and only a successful commit counts.
            if (json != null && driver != null
                    && expectedFingerprint[0].equals(fingerprint(json))
                    && driver.id.equals(json.optString("alternativeId"))
                    && driver.sha256.equals(json.optString("alternativeHash"))
                    && "passed".equals(json.optString("alternativeProbeState"))
                    && WrathRTVulkanDriver.usableVortek(json.optInt("alternativeApi"),
                    json.optInt("alternativeFlags"))
                    && app.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                    .edit().remove("fallback_level_" + expectedFingerprint[0]).commit()) {
                diagnostics.recovered();
            }
            // The one-shot Xclipse retry and the presentation retry below apply only to classic
            // requests, and only after the system stage completed.
            if (!modernProbeRequested && diagnostics.systemComplete()
                    && retryMeasuredXclipseProfile(app, json)) {
                diagnostics.recovered();
            }
            if (!modernProbeRequested && diagnostics.systemComplete() && json != null
                    && json.optBoolean("alternativePresentationRetested")) {
                finishPanvkPresentationRetry(app, json, diagnostics);
            }
            // Diagnostics are attached to the result and to a separate observation object that is
            // stored even when the probe failed, so probeObservations can report it later.
            diagnostics.append(json);
            JSONObject observations = new JSONObject();
            diagnostics.append(observations);
            app.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                    .edit().putString("probe_observation", observations.toString()).apply();
            // Assigned even when json is null, so facts(context) then falls back to the last
            // persisted facts.
            facts = json;
            // Checks run in order and the first failure wins. For example, a result lacking both
            // arm64 and gles3 reports only the 64-bit ARM message.
            String error = null;
            if (json == null) error = "Unable to check graphics. Close other apps and try again.";
            else if (!json.optBoolean("arm64")) error = "This game requires a 64-bit ARM Android system.";
            else if (!json.optBoolean("gles3")) error = "This device could not initialise OpenGL ES 3.0.";
            else if (!NativePageLayout.supported(json.optLong("pageSize")))
                error = "Unable to detect a supported Android memory page size.";
            if (error == null) {
                // remove returns the previous value or null, so the proof is taken out before the
                // facts are serialised and put back on the in-memory object afterwards.
                Object preserved = json.remove("foreverPanvkR10");
                app.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                        .edit().putString("facts", json.toString()).apply();
                // The Forever R10 proof is kept in memory only and never persisted.
                if (preserved != null) try {
                    json.put("foreverPanvkR10", preserved);
                } catch (JSONException ignored) {
                }
                // The GL renderer, vendor and version strings are mirrored into the default
                // preferences only after a successful check.
                PreferenceManager.getDefaultSharedPreferences(app)
                        .edit()
                        .putString("gpu_renderer", json.optString("renderer"))
                        .putString("gpu_vendor", json.optString("glVendor"))
                        .putString("gpu_version", json.optString("glVersion"))
                        .apply();
            }
            // The list is copied and cleared and the flags reset before any callback runs. A
            // callback that calls inspect again therefore starts a fresh probe instead of joining
            // this finished one.
            ArrayList<Consumer<String>> callbacks = new ArrayList<>(waiting);
            waiting.clear();
            modernProbeRequested = false;
            foreverPanvkR10Requested = false;
            for (Consumer<String> callback : callbacks) if (callback != null) callback.accept(error);
        };
        // WrathRTProbeSequence drives the stages through this backend. It starts a service per
        // stage, asks for a stop with a confirmation runnable, and arms or cancels per-stage
        // timeouts.
        WrathRTProbeSequence.Backend<JSONObject> backend = new WrathRTProbeSequence.Backend<JSONObject>() {
            // Tracks one started probe process and its result callback.
            private final class ProbeLifetime {
                WrathRTProbeSequence.Stage stage;
                WrathRTProbeSequence.Result<JSONObject> callback;
                /**
                 * Lifetime binder handed back by the service with result code 0; its death is the
                 * signal that the probe process has exited.
                 */
                IBinder binder;
                ServiceConnection connection;
                /**
                 * The facts copy carrying the R10 proof. It is kept here so a stop timeout can
                 * strip the proof from the very object already delivered.
                 */
                JSONObject r10Proof;
                /**
                 * Makes died() idempotent, since death can be reported by both the binder and the
                 * service connection.
                 */
                boolean dead;
                /**
                 * Pending R10 stop timeout, cancelled when the death signal arrives first.
                 */
                Runnable stopDeadline;
                /**
                 * Confirmation runnable from stop(). It is cleared before running so it runs at
                 * most once, whether from died() or the stop timeout.
                 */
                Runnable stopped;

                /**
                 * Ends the stage with receive(true, null) and then confirms a pending stop. The
                 * callback runs before the stop confirmation, and R10 deaths are kept out of the
                 * diagnostics.
                 */
                void died() {
                    if (dead) return;
                    dead = true;
                    if (stopDeadline != null) MAIN.removeCallbacks(stopDeadline);
                    if (stage != WrathRTProbeSequence.Stage.FOREVER_PANVK_R10) {
                        diagnostics.processDied(stage);
                    }
                    callback.receive(true, null);
                    Runnable confirmed = stopped;
                    if (confirmed != null) {
                        stopped = null;
                        confirmed.run();
                    }
                }
            }

            // One lifetime per stage. Starting the same stage again replaces the entry, so stop()
            // acts on the latest start.
            private final Map<WrathRTProbeSequence.Stage, ProbeLifetime> processes
                    = new EnumMap<>(WrathRTProbeSequence.Stage.class);
            // Maps the sequence's timeout runnable to the watchdog actually posted, so
            // cancelDeadline can remove exactly that callback.
            private final Map<Runnable, Runnable> deadlines = new HashMap<>();

            // The R10 stage uses the nested ForeverR10 service, SYSTEM uses the hardware probe
            // service, and every other stage uses the alternative probe service.
            private Class<?> service(WrathRTProbeSequence.Stage stage) {
                if (stage == WrathRTProbeSequence.Stage.FOREVER_PANVK_R10) {
                    return WrathRTAlternativeProbeService.ForeverR10.class;
                }
                return stage == WrathRTProbeSequence.Stage.SYSTEM
                        ? WrathRTHardwareProbeService.class
                        : WrathRTAlternativeProbeService.class;
            }

            @Override
            public void start(WrathRTProbeSequence.Stage stage,
                              @Nullable JSONObject facts,
                              WrathRTProbeSequence.Result<JSONObject> callback) {
                // The Forever R10 stage is not recorded in the probe diagnostics.
                boolean foreverR10 = stage == WrathRTProbeSequence.Stage.FOREVER_PANVK_R10;
                if (!foreverR10) diagnostics.started(stage);
                // The lifetime is registered before the service is started, so stop() can find it
                // even if start later throws.
                ProbeLifetime process = new ProbeLifetime();
                process.stage = stage;
                process.callback = callback;
                processes.put(stage, process);
                // Created on MAIN so onReceiveResult runs on the main thread. Code 0 is only the
                // lifetime handshake, and the flag forwarded for other codes is false only for
                // code 1.
                ResultReceiver resultReceiver = new ResultReceiver(MAIN) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        if (code == 0) {
                            process.binder = data != null ? data.getBinder("lifetime") : null;
                            IBinder binder = process.binder;
                            if (binder != null) try {
                                // Death is posted rather than handled inline because binder death
                                // notifications arrive on a binder thread.
                                binder.linkToDeath(() -> MAIN.post(process::died), 0);
                            } catch (RemoteException exited) {
                                // linkToDeath throws RemoteException when the binder is already
                                // dead, so that is treated as an immediate death.
                                MAIN.post(process::died);
                            }
                            return;
                        }
                        JSONObject json = null;
                        if (foreverR10) {
                            // Accept the Vulkan result only with the expected identity.
                            if (code == 2 && !process.dead && process.stopped == null) {
                                String identity = data == null ? null : data.getString("identity");
                                // The vulkan array is read only when the service reports the
                                // expected identity; otherwise probePassed receives null.
                                long[] vulkan = "80acd461bdf07f5fb99af5c7f516e272103340b6775c22dcd347a6d418c7ac0d"
                                        .equals(identity) ? data.getLongArray("vulkan") : null;
                                if (ForeverPanvkR10.probePassed(vulkan)) {
                                    try {
                                        // The round trip through toString copies the incoming
                                        // facts, so adding the proof does not change the object
                                        // the sequence passed in.
                                        json = new JSONObject(facts.toString());
                                        json.put("foreverPanvkR10", new JSONArray(vulkan));
                                        process.r10Proof = json;
                                    } catch (JSONException ignored) {
                                    }
                                }
                                // Delivers the proof when the check passed; otherwise r10Proof
                                // stays null and the stage completes without a result.
                                callback.receive(true, process.r10Proof);
                            }
                            return;
                        }
                        // Any missing or unparsable facts string leaves json null, but the stage
                        // result is still forwarded with its code.
                        try {
                            String encoded = data == null ? null : data.getString("facts");
                            if (encoded != null) json = new JSONObject(encoded);
                        } catch (Exception ignored) {
                        }
                        diagnostics.received(stage, code != 1, json);
                        callback.receive(code != 1, json);
                    }
                };
                // The receiver travels in the intent; the facts gathered so far are passed to
                // later stages as a string.
                Intent intent = new Intent(app, service(stage))
                        .putExtra("result", resultReceiver);
                if (facts != null) {
                    intent.putExtra("facts", facts.toString());
                    if (!foreverR10) {
                        // Linear Panvk is requested when a classic request matches the driver's
                        // linear-probe rule, or when a presentation-loss marker is stored for this
                        // fingerprint.
                        boolean retryLinearPanvk = !modernProbeRequested
                                && WrathRTVulkanDriver.probeClassicPanvkLinear(
                                        facts.optLong("vkDevice"), facts.optInt("vkDriver"));
                        retryLinearPanvk = retryLinearPanvk || preferLinearPanvk(app, facts);
                        intent.putExtra("retryLinearPanvk", retryLinearPanvk);
                    }
                }
                try {
                    // Android throws IllegalStateException when an app may not start a service,
                    // for example from the background.
                    app.startService(intent);
                } catch (IllegalStateException startRejected) {
                    if (!foreverR10) diagnostics.startRejected(stage, startRejected);
                    // When starting the service is refused, bind to it instead and
                    // treat a lost binding as the process dying.
                    process.connection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name,
                                                       IBinder service) {}

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            process.died();
                        }

                        @Override
                        public void onBindingDied(ComponentName name) {
                            process.died();
                        }

                        @Override
                        public void onNullBinding(ComponentName name) {
                            process.died();
                        }
                    };
                    try {
                        // A successful bind returns here, and the stage then proceeds only through
                        // the receiver or the connection callbacks.
                        if (app.bindService(intent, process.connection, Context.BIND_AUTO_CREATE)) return;
                        if (!foreverR10) diagnostics.bindingRejected(stage, null);
                    } catch (RuntimeException bindRejected) {
                        if (!foreverR10) diagnostics.bindingRejected(stage, bindRejected);
                    }
                    if (!foreverR10) diagnostics.startFailed(stage);
                    // An exception thrown inside a catch block is not caught by the sibling catch
                    // below, so startFailed is recorded only once.
                    throw startRejected;
                } catch (RuntimeException rejected) {
                    if (!foreverR10) {
                        diagnostics.startRejected(stage, rejected);
                        diagnostics.startFailed(stage);
                    }
                    throw rejected;
                }
            }

            @Override
            public void stop(WrathRTProbeSequence.Stage stage, Runnable stopped) {
                // Stores the confirmation first, so a death arriving during unbind or stopService
                // still confirms the stop.
                ProbeLifetime process = processes.get(stage);
                process.stopped = stopped;
                boolean foreverR10 = stage == WrathRTProbeSequence.Stage.FOREVER_PANVK_R10;
                if (process.connection != null) {
                    try {
                        // unbindService throws IllegalArgumentException when the connection is no
                        // longer bound, which is ignored.
                        app.unbindService(process.connection);
                    } catch (IllegalArgumentException ignored) {
                    }
                } else try {
                    app.stopService(new Intent(app, service(stage)));
                } catch (RuntimeException refused) {
                    if (!foreverR10) throw refused;
                }
                // A dead process, or one that never sent a lifetime binder, is confirmed at once.
                // Other stages with a live binder confirm only through died(), while R10 also gets
                // a bounded wait.
                if (process.dead || process.binder == null) {
                    // Without a lifetime binder there is no death signal to wait for.
                    process.stopped = null;
                    stopped.run();
                } else if (foreverR10) {
                    // Give up waiting for the death signal after a bounded delay and drop the proof.
                    process.stopDeadline = () -> {
                        // If died() already confirmed, stopped is null and the timeout does
                        // nothing. Otherwise the proof is removed from the delivered object before
                        // confirming, so an unconfirmed exit leaves no proof.
                        if (process.stopped == null) return;
                        if (process.r10Proof != null) process.r10Proof.remove("foreverPanvkR10");
                        process.stopped = null;
                        stopped.run();
                    };
                    MAIN.postDelayed(process.stopDeadline, 2500);
                }
            }

            @Override
            public void deadline(Runnable timedOut) {
                // Watchdog that fails the stage if it does not finish in time.
                Runnable deadline = () -> {
                    if (deadlines.containsKey(timedOut)) {
                        diagnostics.timedOut();
                        timedOut.run();
                    }
                };
                deadlines.put(timedOut, deadline);
                MAIN.postDelayed(deadline, 15000);
            }

            @Override
            public void cancelDeadline(Runnable timedOut) {
                Runnable deadline = deadlines.remove(timedOut);
                if (deadline != null) MAIN.removeCallbacks(deadline);
            }
        };
        // The sequence gets the backend, a decision on whether an alternative stage is needed, a
        // predicate for the R10 stage and the completion, and start() begins the first stage.
        new WrathRTProbeSequence<>(backend, json -> {
            // The stored level is keyed by this result's fingerprint, so a changed driver reads
            // level 0.
            int fallbackLevel = fallbackLevel(app, json);
            String renderer = json.optString("renderer");
            int sdk = Build.VERSION.SDK_INT;
            WrathRTVulkanDriver driver = WrathRTVulkanDriver.eligible(renderer, sdk,
                    json.optLong("pageSize"), json.optString("primaryAbi"));
            // Without arm64 or GLES 3 no alternative is probed, and the completion reports the
            // error.
            if (!json.optBoolean("arm64") || !json.optBoolean("gles3")) {
                diagnostics.decision(driver, fallbackLevel, false, false);
                return false;
            }
            // The system geometry check applies only at a 4096-byte page size.
            boolean systemFailed = json.optLong("pageSize") == 4096 &&
                    FexGraphicsPolicy.systemGeometryBroken(
                            json.optLong("vkVendor"), json.optLong("vkDevice"),
                            json.optLong("vkDriver"));
            boolean systemRenderAuditFailed = !modernProbeRequested && fallbackLevel == 0
                    && classicAdrenoSystemArtifacts(json);
            // The claim writes a one-shot marker even when it returns false. The short-circuit
            // skips it for modern requests, so those never use up the marker.
            boolean recoveryProbe = !modernProbeRequested && claimPanvkRecoveryProbe(
                    app, json, driver, fallbackLevel);
            if (recoveryProbe) {
                expectedFingerprint[0] = fingerprint(json);
                requestedDriver[0] = driver;
            }
            // A claimed recovery probe evaluates eligibility as if no fallback were stored. For
            // example, a stored level 4 is treated as 0, so the alternative is probed again.
            int eligibilityFallbackLevel = recoveryProbe ? 0 : fallbackLevel;
            boolean classicEligible = WrathRTVulkanDriver.shouldProbeAlternative(
                    json.optString("renderer"), sdk, json.optLong("pageSize"),
                    json.optString("primaryAbi"), json.optInt("vkApi"),
                    json.optInt("vkFlags"), eligibilityFallbackLevel,
                    systemFailed || systemRenderAuditFailed);
            boolean modernEligible = modernProbeRequested && WrathRTVulkanDriver
                    .shouldProbeModernAlternative(json.optString("renderer"), sdk,
                            json.optLong("pageSize"), json.optString("primaryAbi"),
                            json.optInt("vkApi"), json.optInt("vkFlags"));
            boolean needsAlternative = classicEligible || modernEligible;
            diagnostics.decision(driver, fallbackLevel, needsAlternative, true);
            return needsAlternative;
        }, json -> ForeverPanvkR10.canProbe(foreverPanvkR10Requested,
                diagnostics.systemComplete(), json, Build.SOC_MODEL), complete).start();
    }

    /**
     * Prefers the in-memory facts, then the persisted copy. A missing or unparsable copy yields an
     * empty object, so callers always get a non-null object and the opt* defaults.
     */
    public static JSONObject facts(Context context) {
        JSONObject json = facts;
        if (json != null) return json;
        try {
            return new JSONObject(context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                    .getString("facts", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns the stored probe observation, or the facts when none is stored or it cannot be
     * parsed.
     */
    static JSONObject probeObservations(Context context) {
        String stored = context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .getString("probe_observation", null);
        if (stored != null) try {
            return new JSONObject(stored);
        } catch (Exception ignored) {
        }
        return facts(context);
    }

    public static String fingerprint(Context context) {
        return fingerprint(facts(context));
    }

    /**
     * Joins the build fingerprint, the renderer, GL version, Vulkan driver, api and flags, the
     * current process page size, fixed profile tags and the driver revision. It hashes them with
     * SHA-256 and keeps 12 bytes, giving 24 hex characters.
     */
    private static String fingerprint(JSONObject json) {
        String value = Build.FINGERPRINT + '|' +
                json.optString("renderer") + '|' + json.optString("glVersion") + '|' +
                json.optLong("vkDriver") + '|' + NativeRuntime.pageSize() + '|' +
                json.optInt("vkApi") + '|' + json.optInt("vkFlags") +
                // Profile tags: changing them makes earlier stored decisions recompute.
                "|profile-6|bridge-queues-futex-3|pipeline-cancel-1|" +
                WrathRTVulkanDriver.revision(json.optString("renderer"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Lowercase hex of the first 12 digest bytes.
            for (int i = 0; i < 12; ++i) result.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            return result.toString();
        } catch (Exception e) {
            // Java platforms are required to provide SHA-256, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static WrathRTGraphicsProfile profile(Context context) {
        return profile(context, null);
    }

    /**
     * The game directory lets a per-game startup record raise the level above the global stored
     * level.
     */
    public static WrathRTGraphicsProfile profile(Context context, @Nullable File gameDirectory) {
        JSONObject json = facts(context);
        int generalFallbackLevel = graphicsFallbackLevel(context, gameDirectory);
        boolean alternative = usesAlternative(context);
        int api = json.optInt(alternative ? "alternativeApi" : "vkApi");
        int flags = json.optInt(alternative ? "alternativeFlags" : "vkFlags");
        int fallbackLevel = generalFallbackLevel;
        // && binds tighter than ||. With the system driver, levels 2 and up map to 2 and lower
        // levels stay. With the alternative, 4 and up map to 2, 3 maps to 1, and 0 to 2 map to 0.
        if (fallbackLevel >= 4 || fallbackLevel >= 2 && !alternative) {
            fallbackLevel = 2;
        } else if (alternative) {
            fallbackLevel = fallbackLevel >= 3 ? 1 : 0;
        }
        // The classic Turnip preference forces level 1 only when the unmapped general level is 0.
        if (alternative && prefersClassicAdrenoTurnip(json, generalFallbackLevel)) fallbackLevel = 1;
        WrathRTGraphicsProfile graphicsProfile = WrathRTGraphicsProfile
                .selectCapabilities(Build.SUPPORTED_ABIS, json.optString("renderer"),
                        budgetRamBytes(context), api, flags, fallbackLevel);
        // The driver identity is attached only to alternative profiles that do not use legacy
        // GLSL.
        return alternative && !graphicsProfile.legacyGlsl
                ? graphicsProfile.withDriverIdentity(json.optString("alternativeId"))
                : graphicsProfile;
    }

    private static int fallbackLevel(Context context) {
        return fallbackLevel(context, facts(context));
    }

    static int graphicsFallbackLevel(Context context, @Nullable File gameDirectory) {
        // The effective level is the higher of the global and per-game levels; for example global
        // 2 and startup 3 give 3.
        return Math.max(fallbackLevel(context), classicStartupFallbackLevel(context, gameDirectory));
    }

    private static String classicStartupFallbackKey(Context context, @Nullable File gameDirectory) {
        // && binds tighter, so a key is built only for a known game on a device matching either
        // the Panvk startup exit or the startup compatibility list. An empty result means no
        // record applies.
        if (gameDirectory == null || !classicPanvkStartupExitMatches(context)
                && !classicStartupCompatibilityMatches(context)) return "";
        try {
            return classicStartupFallbackKey(context, ClassicVulkanDrivers.key(gameDirectory));
        } catch (IOException | SecurityException rejected) {
            return "";
        }
    }

    private static String classicStartupFallbackKey(Context context, String game) {
        // The key includes the fingerprint, so records stop applying after the facts change.
        return "classic_panvk_startup_" + fingerprint(context) + "_" + game;
    }

    private static String classicStartupExecutable(Context context, File gameDirectory) {
        try {
            // The launch exe for the selected realm is canonicalised, so links cannot point
            // outside the game directory.
            File exe = new GameFolder(gameDirectory).getLaunchExe(
                    WrathRTRealmSettings.selected(context)).getCanonicalFile();
            if (gameDirectory.getCanonicalFile().equals(exe.getParentFile()) && exe.isFile()) {
                // Hashing the name, length and modification time ties a record to one exact
                // executable; replacing the file makes the record stop applying.
                return ClassicVulkanDrivers.hash(exe.getName() + '|' + exe.length()
                        + '|' + exe.lastModified());
            }
        } catch (IOException | SecurityException ignored) {
        }
        return "";
    }

    static int classicStartupFallbackLevel(Context context, @Nullable File gameDirectory) {
        String key = classicStartupFallbackKey(context, gameDirectory);
        if (key.isEmpty()) return 0;
        SharedPreferences preferences = context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE);
        int level = preferences.getInt(key, 0);
        // Only levels 3 and 4 are honoured, and only when the current executable hash equals the
        // one saved with the level.
        if (level != 3 && level != 4) return 0;
        String executable = classicStartupExecutable(context, gameDirectory);
        return !executable.isEmpty() && executable.equals(
                preferences.getString(key + "_executable", "")) ? level : 0;
    }

    /** Clears one game's classic startup record; false if there was none. */
    static synchronized boolean retryClassicStartupVulkan(Context context, String gameKey) {
        String key = classicStartupFallbackKey(context, gameKey);
        SharedPreferences preferences = context.getSharedPreferences(
                "wrathrt_hardware", Context.MODE_PRIVATE);
        // Both entries are removed in one commit; the result is false when no level is stored or
        // the commit fails.
        return preferences.contains(key) && preferences.edit().remove(key)
                .remove(key + "_executable").commit();
    }

    /** Whether a game has a recorded classic startup fallback for its current executable. */
    static boolean hasClassicStartupFallback(Context context, String gameKey) {
        // The game key is used as the game's directory path.
        return !gameKey.isEmpty() && classicStartupFallbackLevel(
                context, new File(gameKey)) != 0;
    }

    public static boolean classicStartupCompatibilityMatches(Context context) {
        JSONObject json = facts(context);
        return ClassicStartupCompatibility.matches(Build.MANUFACTURER, Build.MODEL,
                Build.SOC_MODEL, Build.VERSION.SDK_INT, json.optLong("vkVendor"),
                json.optLong("vkDevice"), json.optLong("vkDriver"), json.optInt("vkApi"),
                json.optInt("vkFlags"));
    }

    /** Records level four for one game on a device matching the startup compatibility list. */
    static synchronized boolean useClassicStartupCompatibility(
            Context context, String gameKey) {
        // Writes only on a compatibility-matched device that uses the system driver, and only when
        // the game has no active record yet.
        if (gameKey.isEmpty() || !classicStartupCompatibilityMatches(context)
                || usesAlternative(context)) return false;
        File directory = new File(gameKey);
        String key = classicStartupFallbackKey(context, directory);
        String executable = classicStartupExecutable(context, directory);
        // The existing-record check and the write share the class lock with the other synchronized
        // record methods, so two callers cannot both write.
        if (key.isEmpty() || executable.isEmpty()
                || classicStartupFallbackLevel(context, directory) != 0) return false;
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .edit().putInt(key, 4).putString(key + "_executable", executable).commit();
    }

    /** Clears a game's compatibility record; devices outside the compatibility match have nothing to clear. */
    static synchronized boolean resetClassicStartupCompatibility(
            Context context, File gameDirectory) {
        // The || returns true when nothing is stored; otherwise the result is whether removing
        // both entries committed.
        if (!classicStartupCompatibilityMatches(context)) return true;
        String key = classicStartupFallbackKey(context, gameDirectory);
        if (key.isEmpty()) return false;
        SharedPreferences preferences = context.getSharedPreferences(
                "wrathrt_hardware", Context.MODE_PRIVATE);
        return !preferences.contains(key) || preferences.edit().remove(key)
                .remove(key + "_executable").commit();
    }

    /** Records one game's classic startup ladder step without changing global Vulkan fallback. */
    static synchronized boolean useClassicStartupFallback(Context context, String gameKey) {
        // Applies only while the alternative driver is in use, and records the level alongside the
        // executable hash so a replaced executable drops it.
        if (gameKey.isEmpty()) return false;
        File directory = new File(gameKey);
        String key = classicStartupFallbackKey(context, directory);
        if (key.isEmpty() || !usesAlternative(context)) return false;
        String executable = classicStartupExecutable(context, directory);
        if (executable.isEmpty()) return false;
        WrathRTGraphicsProfile graphicsProfile = profile(context, directory);
        if (graphicsProfile.legacyGlsl) return false;
        // The level is 3 when the profile's wrapper config contains "version=2.4.1", otherwise 4;
        // the global fallback level is not touched.
        int level = graphicsProfile.wrapperConfig.contains("version=2.4.1") ? 3 : 4;
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .edit().putInt(key, level).putString(key + "_executable", executable).commit();
    }

    /**
     * A one-shot per fingerprint. The marker is written on the first qualifying call whatever the
     * stored level, and true means a stored level 1 was actually cleared.
     */
    private static boolean retryMeasuredXclipseProfile(Context context, @Nullable JSONObject json) {
        if (json == null || !json.optBoolean("arm64") || !json.optBoolean("gles3")
                || json.optLong("pageSize") != 4096) return false;
        int vendor = json.optInt("vkVendor"), device = json.optInt("vkDevice"),
                driverVersion = json.optInt("vkDriver");
        // Only this exact vendor, device and driver version is retried.
        if (vendor != 5197 || device != 73400832 || driverVersion != 104865831
                || json.optInt("vkApi") < 4206592) return false;
        // The flags must pass usableVortek and must have bit 8 set.
        int flags = json.optInt("vkFlags");
        if (!WrathRTVulkanDriver.usableVortek(json.optInt("vkApi"), flags)
                || (flags & 8) == 0) return false;
        String identity = fingerprint(json);
        SharedPreferences preferences = context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE);
        String retry = "dxvk_system_retry_156_" + identity;
        if (preferences.getBoolean(retry, false)) return false;
        String fallback = "fallback_level_" + identity;
        // For example, a stored 1 leads to marker plus removal and returns true, while a stored 2
        // writes only the marker and returns false.
        boolean clearFallback = preferences.getInt(fallback, 0) == 1;
        // The retry marker and the fallback clear are committed together.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(retry, true);
        if (clearFallback) editor.remove(fallback);
        return editor.commit() && clearFallback;
    }

    /**
     * Claims at most once per fingerprint for the Panvk driver file. The marker is committed
     * first, and true needs level 4 or more and an unusable system driver.
     */
    private static boolean claimPanvkRecoveryProbe(Context context, JSONObject json,
                                                   @Nullable WrathRTVulkanDriver driver,
                                                   int fallbackLevel) {
        if (driver == null || !"libimito_panvk.so".equals(driver.file)) return false;
        SharedPreferences preferences = context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE);
        String key = "panvk_reprobe_after169_" + fingerprint(json);
        if (preferences.getBoolean(key, false)) return false;
        return preferences.edit().putBoolean(key, true).commit() && fallbackLevel >= 4
                && !WrathRTVulkanDriver.usableVortek(json.optInt("vkApi"), json.optInt("vkFlags"));
    }

    /**
     * Global fallback level for the given facts' fingerprint; 0 means none is stored.
     */
    private static int fallbackLevel(Context context, JSONObject json) {
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .getInt("fallback_level_" + fingerprint(json), 0);
    }

    private static boolean classicAdrenoSystemArtifacts(JSONObject json) {
        return WrathRTVulkanDriver.classicAdrenoSystemArtifacts(
                json.optLong("vkVendor"), json.optLong("vkDevice"),
                json.optLong("vkDriver"), json.optInt("vkApi"),
                json.optInt("vkFlags"));
    }

    // Prefer the classic Adreno Turnip driver only at level zero, on affected system
    // drivers, once the alternative probe has passed with a ready Turnip build.
    private static boolean prefersClassicAdrenoTurnip(JSONObject json, int level) {
        return level == 0 && classicAdrenoSystemArtifacts(json)
                && "passed".equals(json.optString("alternativeProbeState"))
                && WrathRTVulkanDriver.classicAdrenoTurnipReady(
                        json.optString("alternativeId"), json.optString("alternativeHash"),
                        json.optInt("alternativeApi"), json.optInt("alternativeFlags"));
    }

    public static boolean usesAlternative(Context context) {
        return usesAlternative(context, true);
    }

    // allowClassicPreference lets the classic Adreno Turnip preference select the alternative driver.
    private static boolean usesAlternative(Context context, boolean allowClassicPreference) {
        JSONObject json = facts(context);
        int fallbackLevel = fallbackLevel(context);
        // Native presentation loss rules out the alternative unless its api and flags show tested
        // linear DMA.
        if (classicPanvkNativePresentLoss(json)
                && !WrathRTVulkanDriver.testedLinearDma(json.optInt("alternativeApi"), json.optInt("alternativeFlags"))) {
            return false;
        }
        if (WrathRTVulkanDriver.classicPanvkCorruptTiles(json.optLong("vkDevice"),
                json.optInt("vkDriver"), json.optString("alternativeId"),
                json.optInt("alternativeApi"), json.optInt("alternativeFlags"))) {
            return false;
        }
        if (WrathRTVulkanDriver.classicDmaOutputFails(json.optLong("vkDevice"),
                json.optString("alternativeId"), json.optInt("alternativeApi"),
                json.optInt("alternativeFlags"))) {
            return false;
        }
        return fallbackLevel < 4
                && (fallbackLevel >= 2 || allowClassicPreference
                        && prefersClassicAdrenoTurnip(json, fallbackLevel)
                        || !WrathRTVulkanDriver.usableVortek(json.optInt("vkApi"), json.optInt("vkFlags")))
                && !json.optString("alternativeId").isEmpty()
                && WrathRTVulkanDriver.usableVortek(json.optInt("alternativeApi"),
                        json.optInt("alternativeFlags"));
    }

    /** The Vulkan flags of the selected driver. */
    public static int selectedVulkanFlags(Context context) {
        JSONObject json = facts(context);
        // Reads the same choice as usesAlternative, so the flags match the driver
        // selectedVulkanPath returns.
        return json.optInt(usesAlternative(context) ? "alternativeFlags" : "vkFlags");
    }

    public static int selectedVulkanApi(Context context) {
        JSONObject json = facts(context);
        return json.optInt(usesAlternative(context) ? "alternativeApi" : "vkApi");
    }

    /** Whether the classic Panvk startup exit applies to the measured drivers. */
    public static boolean classicPanvkStartupExitMatches(Context context) {
        JSONObject facts = facts(context);
        // Applies only when the system Vulkan driver is not usable.
        return !WrathRTVulkanDriver.usableVortek(facts.optInt("vkApi"),
                        facts.optInt("vkFlags"))
                && WrathRTVulkanDriver.classicPanvkStartupExitMatches(
                        facts.optLong("vkDevice"), facts.optInt("vkDriver"),
                        facts.optString("alternativeHash"), facts.optInt("alternativeApi"),
                        facts.optInt("alternativeFlags"));
    }

    public static String selectedVulkanPath(Context context) {
        // Null means the system driver. Otherwise the path is re-verified each call and throws if
        // the driver identity changed.
        if (!usesAlternative(context)) return null;
        return verifiedAlternativePath(context);
    }

    private static boolean classicPanvkNativePresentLoss(JSONObject json) {
        return WrathRTVulkanDriver.classicPanvkNativePresentLoss(json.optLong("vkDevice"),
                json.optInt("vkDriver"), json.optString("alternativeId"),
                json.optInt("alternativeApi"));
    }

    private static String panvkPresentationKey(JSONObject json) {
        // Per fingerprint, so a marker stops applying once the facts change.
        return "panvk_linear_after_present_loss_" + fingerprint(json);
    }

    private static boolean preferLinearPanvk(Context context, JSONObject json) {
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .getBoolean(panvkPresentationKey(json), false);
    }

    // Retry the same Panvk selection once after a lost presentation wait.
    static boolean retryPanvkPresentation(Context context) {
        JSONObject json = facts(context);
        // Retries only after a lost RGBA present wait while the alternative is in use, not already
        // on the linear path, and with flag bit 0x10 set.
        if (!GameRuntimeEvidence.lostRgbaPresentWait() || !usesAlternative(context)
                || useLinearPanvkAfterLoss(context)
                || (json.optInt("alternativeFlags") & 0x10) == 0) return false;
        // Eligibility uses the current page size and primary ABI, and the driver must be the Panvk
        // file with the recorded hash.
        WrathRTVulkanDriver alt = WrathRTVulkanDriver.eligible(json.optString("renderer"),
                Build.VERSION.SDK_INT, NativeRuntime.pageSize(), Build.SUPPORTED_ABIS[0]);
        if (alt == null || !"libimito_panvk.so".equals(alt.file)
                || !alt.sha256.equals(json.optString("alternativeHash"))) return false;
        SharedPreferences preferences = context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE);
        String key = panvkPresentationKey(json);
        // The pending level is 3 when the wrapper config contains "version=2.4.1", otherwise 4.
        int level = profile(context).wrapperConfig.contains("version=2.4.1") ? 3 : 4;
        // The marker makes preferLinearPanvk true, so the next probe asks the service for linear
        // Panvk. The pending level is stored beside it for finishPanvkPresentationRetry, and an
        // existing marker returns false.
        return !preferences.getBoolean(key, false)
                && preferences.edit().putBoolean(key, true).putInt(key + "_fallback", level).commit();
    }

    // Settle a pending presentation retry once the alternative probe for the same
    // Panvk driver has passed.
    private static void finishPanvkPresentationRetry(Context context, JSONObject json,
                                                    WrathRTProbeDiagnostics diagnostics) {
        String key = panvkPresentationKey(json) + "_fallback";
        SharedPreferences preferences = context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE);
        // Only a pending level 3 or 4 from retryPanvkPresentation is settled.
        int level = preferences.getInt(key, 0);
        if (level != 3 && level != 4) return;
        WrathRTVulkanDriver alt = WrathRTVulkanDriver.eligible(json.optString("renderer"),
                Build.VERSION.SDK_INT, json.optLong("pageSize"), json.optString("primaryAbi"));
        if (alt == null || !"libimito_panvk.so".equals(alt.file)
                || !alt.sha256.equals(json.optString("alternativeHash"))
                || !"passed".equals(json.optString("alternativeProbeState"))) return;
        int api = json.optInt("alternativeApi"), flags = json.optInt("alternativeFlags");
        if (!WrathRTVulkanDriver.usableVortek(api, flags)) return;
        int fallbackLevel = fallbackLevel(context, json);
        // The pending entry is always removed. The global level is raised only when linear DMA is
        // untested and the stored level is lower. For example, pending 3 over stored 0 stores 3,
        // while a tested linear path keeps 0 and reports 0.
        SharedPreferences.Editor editor = preferences.edit().remove(key);
        if (!WrathRTVulkanDriver.testedLinearDma(api, flags) && fallbackLevel < level) {
            editor.putInt("fallback_level_" + fingerprint(json), level);
        } else {
            level = fallbackLevel;
        }
        if (editor.commit()) diagnostics.usedFallback(level);
    }

    // Moves to level four when the linear Panvk path also failed.
    static boolean rejectFailedLinearPanvk(Context context) {
        // Applies only while the linear Panvk path is in use; it stores the global level 4, which
        // usesAlternative then refuses.
        if (!useLinearPanvkAfterLoss(context)) return false;
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE).edit()
                .putInt("fallback_level_" + fingerprint(context), 4).commit();
    }

    public static boolean useLinearPanvkAfterLoss(Context context) {
        JSONObject json = facts(context);
        // True when the alternative is in use, presentation loss was measured or recorded, and the
        // alternative reports tested linear DMA.
        return usesAlternative(context) && (classicPanvkNativePresentLoss(json)
                || preferLinearPanvk(context, json))
                && WrathRTVulkanDriver.testedLinearDma(json.optInt("alternativeApi"),
                        json.optInt("alternativeFlags"));
    }

    public static boolean usesAlternativeForForever(Context context) {
        return usesAlternativeForForever(facts(context));
    }
    public static boolean usesAlternativeForForever(JSONObject json) {
        int systemApi = json.optInt("vkApi"), systemFlags = json.optInt("vkFlags");
        // A usable modern system driver always wins; the alternative is used only when its hash
        // matches the eligible driver and it is modern-usable.
        if (WrathRTVulkanDriver.usableModern(systemApi, systemFlags)) return false;
        WrathRTVulkanDriver alternative = WrathRTVulkanDriver.eligible(json.optString("renderer"),
                Build.VERSION.SDK_INT, NativeRuntime.pageSize(), Build.SUPPORTED_ABIS[0]);
        return alternative != null && alternative.sha256.equals(json.optString("alternativeHash"))
                && WrathRTVulkanDriver.usableModern(json.optInt("alternativeApi"), json.optInt("alternativeFlags"));
    }
    public static String foreverVulkanPath(Context context, JSONObject json) {
        // Null means the system driver; otherwise the alternative path is verified against the
        // same facts.
        if (usesAlternativeForForever(json)) return verifiedAlternativePath(context, json);
        return null;
    }

    private static String verifiedAlternativePath(Context context) {
        return verifiedAlternativePath(context, facts(context));
    }

    private static String verifiedAlternativePath(Context context, JSONObject json) {
        WrathRTVulkanDriver alternative = WrathRTVulkanDriver.eligible(json.optString("renderer"),
                Build.VERSION.SDK_INT, NativeRuntime.pageSize(), Build.SUPPORTED_ABIS[0]);
        // Throws when the eligible driver no longer matches the recorded hash, such as after the
        // app's bundled driver changed.
        if (alternative == null || !alternative.sha256.equals(json.optString("alternativeHash"))) {
            throw new IllegalStateException("Graphics driver identity changed. Please restart the app.");
        }
        // Verification is delegated to the driver against the app's native library directory, and
        // a null result aborts.
        File file = alternative.verifiedFile(context.getApplicationInfo().nativeLibraryDir);
        if (file == null) throw new IllegalStateException("The selected graphics driver could not be verified.");
        return file.getAbsolutePath();
    }

    public static boolean useFex(Context context) {
        JSONObject json = facts(context);
        WrathRTVulkanDriver alternative = WrathRTVulkanDriver.eligible(json.optString("renderer"),
                Build.VERSION.SDK_INT, NativeRuntime.pageSize(), Build.SUPPORTED_ABIS[0]);
        int fallbackLevel = fallbackLevel(context);
        // FEX is never chosen at level 4, and a stored FEX failure marker for this fingerprint is
        // passed into the policy.
        return fallbackLevel < 4
                && FexGraphicsPolicy.automatic(Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS[0],
                NativeRuntime.pageSize(), json.optLong("vkVendor"), json.optLong("vkDevice"),
                json.optLong("vkDriver"), json.optInt("alternativeApi"),
                json.optInt("alternativeFlags"), alternative != null
                        && alternative.sha256.equals(json.optString("alternativeHash")),
                context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                        .getBoolean(fexFailureKey(context), false));
    }

    // Returns the verified alternative driver path for FEX, or null for the system driver.
    public static String fexVulkanPath(Context context) {
        JSONObject json = facts(context);
        // Uses the alternative when system geometry is broken or the alternative is selected
        // without the Turnip preference. The chosen driver must be usable or this throws.
        boolean alternative = FexGraphicsPolicy.systemGeometryBroken(
                json.optLong("vkVendor"), json.optLong("vkDevice"),
                json.optLong("vkDriver")) || usesAlternative(context, false);
        if (!WrathRTVulkanDriver.usable(json.optInt(alternative ? "alternativeApi" : "vkApi"),
                json.optInt(alternative ? "alternativeFlags" : "vkFlags")))
            throw new IllegalStateException("No validated graphics path for this native runtime. Please restart from Play.");
        return alternative ? verifiedAlternativePath(context) : null;
    }

    public static boolean disableFailedFex(Context context) {
        // Records a FEX failure for this fingerprint, which useFex passes to the policy from then
        // on.
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .edit().putBoolean(fexFailureKey(context), true).commit();
    }

    public static synchronized boolean retrySupportedVulkan(Context context) {
        JSONObject json = facts(context);
        // && binds tighter: nothing is cleared at level 0 or when neither driver is usable;
        // otherwise the global level is removed.
        if (fallbackLevel(context) == 0 || !WrathRTVulkanDriver.usableVortek(
                json.optInt("vkApi"), json.optInt("vkFlags"))
                && !WrathRTVulkanDriver.usableVortek(
                        json.optInt("alternativeApi"), json.optInt("alternativeFlags"))) return false;
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .edit().remove("fallback_level_" + fingerprint(context)).commit();
    }

    private static String fexFailureKey(Context context) {
        return "fex_failed_recovery2_" + fingerprint(context);
    }

    public static WrathRTPerformanceProfile performance(Context context) {
        // Combines the memory budget with the current graphics profile.
        return new WrathRTPerformanceProfile(budgetRamBytes(context), profile(context));
    }

    private static long budgetRamBytes(Context context) {
        // The budget is derived from the measured RAM size and the low-RAM flag in the facts.
        JSONObject json = facts(context);
        return WrathRTPerformanceProfile.memoryBudgetBytes(
                json.optLong("ramBytes"), json.optBoolean("lowRamDevice"));
    }

    public static int compilerThreads(Context context) {
        JSONObject json = facts(context);
        // When the facts have no cpuCount, the runtime's available processors are used.
        return performance(context).compilerThreads(WrathRTCompilerBudget.threads(
                json.optInt("cpuCount", Runtime.getRuntime().availableProcessors()),
                json.optInt("performanceCores"), budgetRamBytes(context)));
    }

    public static WrathRTDisplayPolicy display(Context context) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // 1280x720 is used when no default display is available; otherwise the current mode's
        // physical size is used.
        int width = 1280, height = 720;
        if (display != null) {
            Display.Mode mode = display.getMode();
            width = mode.getPhysicalWidth();
            height = mode.getPhysicalHeight();
        }
        JSONObject json = facts(context);
        return new WrathRTDisplayPolicy(width, height,
                json.optInt("maxTextureSize"), json.optInt("maxRenderbufferSize"),
                json.optInt("maxViewportWidth"), json.optInt("maxViewportHeight"));
    }

    /**
     * Escalates the global level one ladder step, and profiles that use legacy GLSL are never
     * escalated.
     */
    public static synchronized boolean useFallback(Context context) {
        WrathRTGraphicsProfile graphicsProfile = profile(context);
        if (graphicsProfile.legacyGlsl) return false;
        boolean rendererWorkaround = graphicsProfile.wrapperConfig.contains("version=2.4.1");
        JSONObject json = facts(context);
        int fallbackLevel = fallbackLevel(context, json);
        int nextLevel;
        // Ladder: the Turnip preference at level 0 goes to 1, and level 1 with system artifacts
        // goes to 4. The system driver goes to 1 with the wrapper workaround and 2 without. The
        // alternative goes to 3 with the workaround and 4 without.
        if (prefersClassicAdrenoTurnip(json, fallbackLevel)) {
            nextLevel = 1;
        } else if (fallbackLevel == 1 && classicAdrenoSystemArtifacts(json)) {
            nextLevel = 4;
        } else if (!usesAlternative(context)) {
            nextLevel = rendererWorkaround ? 1 : 2;
        } else if (rendererWorkaround) {
            nextLevel = 3;
        } else {
            nextLevel = 4;
        }
        // The next level overwrites whatever level is stored for the current fingerprint.
        return context.getSharedPreferences("wrathrt_hardware", Context.MODE_PRIVATE)
                .edit().putInt("fallback_level_" + fingerprint(context), nextLevel)
                .commit();
    }
}
