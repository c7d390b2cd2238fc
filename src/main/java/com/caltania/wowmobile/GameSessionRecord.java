/*
 * Per-launch session record that feeds problem reports and memory decisions. start (classic, main
 * process) and startForever (Forever, ":forever" process) begin a new record for one launch and
 * write it at once to support/game-session.json or support/forever-session.json:
 * {started, scope, versionCode, samples, context}. samples holds the latest 24 memory samples
 * {resourceAtMs (since the launch), availableRamMiB, memoryPressure}, taken at most every 3 s.
 * context holds the runtime facts of the session in the shape GameRuntimeEvidence.filter accepts:
 * gameProcessCpu and gameProcessMemory from the game process watch, gameSignalContext when the game
 * was killed, and nativePresent/nativePresentSignals from a bound Forever present trace. The
 * record is rewritten after every sample, so it survives the death of the process that writes it.
 * read and readForever return {ageMs, samples, context} for a record that matches the asked launch
 * and an empty object otherwise. All state is static and guarded by the class lock.
 */
package com.caltania.wowmobile;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.caltania.xserver.extensions.NativePresentTrace;

import java.io.File;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameSessionRecord {
    private static final int VERSION_CODE = 202;
    private static final int MAX_SAMPLES = 24;
    private static final long SAMPLE_INTERVAL_MS = 3_000L;
    private static final long MIB = 1_048_576L;

    /** The launch this process records, or null before the first start. */
    private static Session session;

    private GameSessionRecord() {}

    private static final class Session {
        final Context context;
        final File file;
        final String scope;
        final long started;
        final ArrayDeque<JSONObject> samples = new ArrayDeque<>();
        final JSONObject facts = new JSONObject();
        /** Elapsed-realtime of the latest memory sample, -1 before the first. */
        long sampledAt = -1L;
        NativePresentTrace trace;

        Session(Context context, File file, String scope, long started) {
            this.context = context;
            this.file = file;
            this.scope = scope;
            this.started = started;
        }
    }

    /** Opaque handle given to the game process watch; it belongs to the session current at creation. */
    private static final class Sampler {
        final Session owner;
        final GameProcessCpu cpu = new GameProcessCpu(Runtime.getRuntime().availableProcessors());
        long residentMiB = -1L;
        long residentAt;

        Sampler(Session owner) { this.owner = owner; }
    }

    public static void start(Context context, String scope, long started) throws Exception {
        begin(context, "support/game-session.json", scope, started);
    }

    public static void startForever(Context context, String scope, long started) throws Exception {
        begin(context, "support/forever-session.json", scope, started);
    }

    private static synchronized void begin(Context context, String name, String scope, long started)
            throws Exception {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        session = new Session(app, new File(app.getFilesDir(), name), scope, started);
        persist(session);
    }

    public static JSONObject read(Context context, GameFolder folder, String scope, long launchedAt)
            throws Exception {
        return read(new File(context.getFilesDir(), "support/game-session.json"), scope, launchedAt);
    }

    public static JSONObject readForever(Context context, File root, String scope, long launchedAt)
            throws Exception {
        return read(new File(context.getFilesDir(), "support/forever-session.json"), scope, launchedAt);
    }

    private static JSONObject read(File file, String scope, long launchedAt) throws Exception {
        JSONObject record = GameReportRecords.read(file);
        long now = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        if (!GameReportRecords.matches(record, VERSION_CODE, scope, launchedAt, now)) return result;
        result.put("ageMs", now - launchedAt);
        JSONArray samples = record.optJSONArray("samples");
        if (samples != null && samples.length() <= MAX_SAMPLES) result.put("samples", samples);
        result.put("context", GameRuntimeEvidence.filter(record.optJSONObject("context")));
        return result;
    }

    static synchronized Object cpuSource() {
        return new Sampler(session);
    }

    static synchronized void sampleGameProcess(Object source, int pid, long started, long cpuTicks,
                                               long ticksPerSecond, long residentPages,
                                               long pageSize, long now) {
        if (!(source instanceof Sampler)) return;
        Sampler sampler = (Sampler) source;
        sampler.cpu.sample(pid, started, cpuTicks, ticksPerSecond, now, true);
        if (residentPages >= 0 && pageSize > 0) {
            sampler.residentMiB = residentPages * pageSize / MIB;
            sampler.residentAt = now;
        }
    }

    static synchronized void sampleGameResources(Object source, long now) {
        if (!(source instanceof Sampler)) return;
        Sampler sampler = (Sampler) source;
        Session owner = sampler.owner;
        if (owner == null || owner != session || !sampleMemory(owner, now)) return;
        try {
            long[] cpu = sampler.cpu.snapshot(now);
            if (cpu != null) owner.facts.put("gameProcessCpu", new JSONArray(cpu));
            if (sampler.residentMiB >= 0) owner.facts.put("gameProcessMemory",
                    new JSONArray(new long[] {1, sampler.residentMiB, Math.max(0, now - sampler.residentAt)}));
            persist(owner);
        } catch (Exception ignored) {
        }
    }

    static synchronized void pauseGameCpu(Object source) {
        if (source instanceof Sampler) ((Sampler) source).cpu.pause();
    }

    static synchronized void recordGameSignal(Object source) {
        if (!(source instanceof Sampler)) return;
        Session owner = ((Sampler) source).owner;
        if (owner == null || owner != session || owner.samples.isEmpty()) return;
        JSONObject last = owner.samples.peekLast();
        try {
            owner.facts.put("gameSignalContext", new JSONObject()
                    .put("availableRamMiB", last.getLong("availableRamMiB"))
                    .put("memoryPressure", last.getBoolean("memoryPressure"))
                    .put("sampleAgeMs", Math.max(0, SystemClock.elapsedRealtime() - owner.sampledAt)));
            persist(owner);
        } catch (Exception ignored) {
        }
    }

    /** Forever only: called every 3 s by the runtime's health thread while the session runs. */
    public static synchronized void sampleStartup() {
        Session owner = session;
        long now = SystemClock.elapsedRealtime();
        if (owner == null || !sampleMemory(owner, now)) return;
        try {
            if (owner.trace != null) {
                NativePresentTrace.Snapshot present = owner.trace.capture(now);
                if (present.window != null) {
                    owner.facts.put("nativePresent", new JSONArray(present.window));
                    owner.facts.remove("nativePresentWindowUnobserved");
                } else {
                    owner.facts.put("nativePresentWindowUnobserved", true);
                }
                owner.facts.put("nativePresentSignals", new JSONArray(present.signals));
            }
            persist(owner);
        } catch (Exception ignored) {
        }
    }

    public static synchronized void bindForeverPresent(long started, NativePresentTrace trace) {
        if (session != null && started > 0 && session.started == started) session.trace = trace;
    }

    /** Adds a memory sample when the previous one is at least 3 s old; false when none was added. */
    private static boolean sampleMemory(Session owner, long now) {
        if (owner.sampledAt >= 0 && now - owner.sampledAt < SAMPLE_INTERVAL_MS) return false;
        long at = System.currentTimeMillis() - owner.started;
        JSONObject last = owner.samples.peekLast();
        if (at < 0 || last != null && at <= last.optLong("resourceAtMs")) return false;
        ActivityManager manager = owner.context.getSystemService(ActivityManager.class);
        if (manager == null) return false;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        owner.sampledAt = now;
        try {
            owner.samples.addLast(new JSONObject().put("resourceAtMs", at)
                    .put("availableRamMiB", memory.availMem / MIB).put("memoryPressure",
                            memory.lowMemory || memory.availMem > 0 && memory.availMem <= memory.threshold));
        } catch (Exception impossible) {
            return false;
        }
        while (owner.samples.size() > MAX_SAMPLES) owner.samples.removeFirst();
        return true;
    }

    private static void persist(Session owner) throws Exception {
        GameReportRecords.write(owner.file, new JSONObject()
                .put("started", owner.started).put("scope", owner.scope)
                .put("versionCode", VERSION_CODE)
                .put("samples", new JSONArray(owner.samples))
                .put("context", owner.facts));
    }
}
