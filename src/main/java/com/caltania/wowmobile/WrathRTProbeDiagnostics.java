/*
 * Tracks the state of each startup probe stage as short status strings and copies them into a JSON
 * diagnostics object. started marks a stage as running and makes it the stage that timedOut acts
 * on. The report methods (received, processDied, startFailed, startRejected, bindingRejected) act
 * only while that stage is still running or partial, so the first terminal report wins and later
 * ones are ignored. decision records the candidate driver and fallback level, and append writes
 * everything out; the static helpers edit alternative-probe keys on a diagnostics object directly.
 */
package com.caltania.wowmobile;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

final class WrathRTProbeDiagnostics {
    /**
     * SYSTEM uses this slot; every other stage, FOREVER_PANVK_R10 included, reads and writes
     * alternative. Neither initial value counts as pending, so reports that arrive before started
     * are dropped.
     */
    private String system = "not_started";
    private String alternative = "not_requested";
    private String candidate;
    /**
     * Stays -1 until decision, recovered or usedFallback runs; append omits the level while it is
     * negative.
     */
    private int fallback = -1;
    private WrathRTProbeSequence.Stage active;
    private final Map<WrathRTProbeSequence.Stage, String> startFailures =
            new EnumMap<>(WrathRTProbeSequence.Stage.class);
    private final Map<WrathRTProbeSequence.Stage, String> bindFailures =
            new EnumMap<>(WrathRTProbeSequence.Stage.class);

    void started(WrathRTProbeSequence.Stage stage) {
        active = stage;
        state(stage, "running");
    }
    void received(WrathRTProbeSequence.Stage stage, boolean done, JSONObject result) {
        if (!pending(stage)) return;
        if (done) {
            // A finished stage with no result is "no_result". The alternative stage may instead
            // take the native state from the result, but only if it is one of the listed values,
            // so an unknown string leaves "complete".
            String state = result == null ? "no_result" : "complete";
            if (stage == WrathRTProbeSequence.Stage.ALTERNATIVE && result != null) {
                String nativeState = result.optString("alternativeProbeState");
                if (nativeState.matches(
                        "passed|rejected|no_result|ineligible|prerequisites_failed|"
                                + "library_unavailable|java_error|native_link_error")) state = nativeState;
            }
            state(stage, state);
        } else if (result != null) state(stage, "partial");
    }
    void processDied(WrathRTProbeSequence.Stage stage) {
        if (pending(stage)) state(stage, "process_died");
    }
    void startFailed(WrathRTProbeSequence.Stage stage) {
        if (pending(stage)) state(stage, "start_failed");
    }
    void startRejected(WrathRTProbeSequence.Stage stage, RuntimeException failure) {
        // Records why starting failed without ending the stage, so a later timeout or start_failed
        // can still set its state.
        if (pending(stage)) startFailures.put(stage, failureKind(failure));
    }
    void bindingRejected(WrathRTProbeSequence.Stage stage, RuntimeException failure) {
        if (pending(stage)) {
            // A null failure means the bind call returned false rather than throwing.
            bindFailures.put(stage, failure == null ? "returned_false" : failureKind(failure));
        }
    }
    /**
     * Maps an exception to a fixed label by its type; null or any other RuntimeException gives
     * "runtime_exception".
     */
    private static String failureKind(RuntimeException failure) {
        if (failure instanceof SecurityException) return "security_denied";
        if (failure instanceof IllegalStateException) return "illegal_state";
        if (failure instanceof IllegalArgumentException) return "illegal_argument";
        if (failure instanceof UnsupportedOperationException) return "unsupported";
        return "runtime_exception";
    }
    void timedOut() {
        // Only the stage last passed to started can time out.
        if (active != null && pending(active)) state(active, "timed_out");
    }
    void decision(WrathRTVulkanDriver candidateDriver, int level, boolean probing,
                  boolean preflightPassed) {
        candidate = candidateDriver == null ? null : candidateDriver.id;
        // Clamped to 0..4, so level 7 records 4 and -2 records 0, while the state chosen below
        // tests the raw level.
        fallback = Math.max(0, Math.min(4, level));
        // Checked in order: a running probe wins, then failed prerequisites, then a missing
        // candidate, then a level of 4 or more. Probing with no candidate therefore still reports
        // "pending".
        alternative = probing ? "pending"
                : !preflightPassed ? "prerequisites_failed"
                : candidateDriver == null ? "ineligible"
                : level >= 4 ? "recovery_exhausted" : "system_usable";
    }
    boolean systemComplete() { return "complete".equals(system); }
    void recovered() { fallback = 0; }
    void usedFallback(int level) { fallback = level; }

    void append(JSONObject diagnostics) {
        if (diagnostics == null) return;
        put(diagnostics, "systemProbeState", system);
        put(diagnostics, "alternativeProbeState", alternative);
        for (WrathRTProbeSequence.Stage stage : new WrathRTProbeSequence.Stage[]{
                WrathRTProbeSequence.Stage.SYSTEM,
                WrathRTProbeSequence.Stage.ALTERNATIVE}) {
            String prefix = stage == WrathRTProbeSequence.Stage.SYSTEM
                    ? "systemProbe" : "alternativeProbe";
            // Failure keys from an earlier append are removed first, so a stage without a recorded
            // failure leaves none behind.
            diagnostics.remove(prefix + "StartFailure");
            diagnostics.remove(prefix + "BindFailure");
            if (startFailures.containsKey(stage)) {
                put(diagnostics, prefix + "StartFailure", startFailures.get(stage));
            }
            if (bindFailures.containsKey(stage)) {
                put(diagnostics, prefix + "BindFailure", bindFailures.get(stage));
            }
        }
        if (candidate != null) put(diagnostics, "alternativeCandidate", candidate);
        if (fallback >= 0) put(diagnostics, "graphicsFallbackLevel", fallback);
    }

    private boolean pending(WrathRTProbeSequence.Stage stage) {
        String current = stage == WrathRTProbeSequence.Stage.SYSTEM ? system : alternative;
        return current.equals("running") || current.equals("partial");
    }
    private void state(WrathRTProbeSequence.Stage stage, String value) {
        if (stage == WrathRTProbeSequence.Stage.SYSTEM) system = value; else alternative = value;
    }
    private static void put(JSONObject target, String key, Object value) {
        // JSONObject.put throws on a null key or a non-finite number; such failures are dropped so
        // that writing diagnostics never interrupts the caller.
        try { target.put(key, value); } catch (Exception ignored) {}
    }

    /**
     * Expects a non-null object; clears every key that alternativeResult can write, so a new
     * result is not mixed with an old one.
     */
    static void resetAlternative(JSONObject diagnostics) {
        for (String key : new String[]{"alternativeId", "alternativeHash", "alternativeApi",
                "alternativeDriver", "alternativeFlags", "alternativeProbeState",
                "alternativePresentationRetested"}) diagnostics.remove(key);
    }
    static void alternativeResult(JSONObject diagnostics, WrathRTVulkanDriver candidate,
                                  long[] values) {
        // Anything but exactly five values counts as no result and writes only the state.
        if (values == null || values.length != 5) {
            put(diagnostics, "alternativeProbeState", "no_result");
            return;
        }
        // Values 0, 1 and 4 are stored; 2 and 3 are not used here. The int casts keep only the low
        // 32 bits of api and flags.
        put(diagnostics, "alternativeApi", values[0]);
        put(diagnostics, "alternativeDriver", values[1]);
        put(diagnostics, "alternativeFlags", values[4]);
        boolean passed = WrathRTVulkanDriver.usableVortek((int) values[0], (int) values[4]);
        put(diagnostics, "alternativeProbeState", passed ? "passed" : "rejected");
        // Id and hash are written only for a passing candidate, which must then be non-null.
        if (passed) {
            put(diagnostics, "alternativeId", candidate.id);
            put(diagnostics, "alternativeHash", candidate.sha256);
        }
    }
}
