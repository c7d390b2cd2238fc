/*
 * Finds the game process started by the launch and follows it until it ends, then passes its exit
 * status to a callback. A single daemon thread scans /proc for the newest live process of this
 * app's user whose name matches the executable and that started no earlier than the launch. It
 * then polls that process's stat file each second and feeds CPU and memory samples to
 * GameSessionRecord. When the process is gone it looks for a replacement before reporting, so a
 * restarted game is followed. close stops the thread through the shared closed flag and an
 * interrupt.
 */
package com.caltania.wowmobile;

import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/** Watches the launched game process and reports its exit status. */
public final class WrathRTGameLifetime implements AutoCloseable {
    private Thread worker;
    /**
     * This flag is written by close and read by the worker thread, hence volatile, and once set to
     * true it never goes back.
     */
    volatile boolean closed;

    /**
     * Holds one parsed /proc/<pid>/stat line. The pid, name and start time must parse or the
     * constructor throws, while cpuTicks and residentPages fall back to -1.
     */
    static final class Identity {
        final int pid;
        final String name;
        final long started, cpuTicks, residentPages;
        final boolean alive;
        final int exitStatus;
        Identity(String stat) {
            // The command name may itself contain parentheses, so it is taken up to the last
            // closing one.
            int open = stat.indexOf('('), close = stat.lastIndexOf(')');
            pid = Integer.parseInt(stat.substring(0, open).trim());
            name = stat.substring(open + 1, close);
            // After the parenthesized command name, field 0 is state, field 19
            // is stat field 22, and field 49 is stat field 52 (exit_code).
            String[] fields = stat.substring(close + 2).trim().split(" +");
            started = Long.parseLong(fields[19]);
            // States Z, X and x mark an exited process. Only then is an exit code read, and -1
            // stands for none.
            alive = !fields[0].equals("Z") && !fields[0].equals("X") && !fields[0].equals("x");
            exitStatus = alive || fields.length <= 49 ? -1 : Integer.parseInt(fields[49]);
            long cpu;
            try {
                // Indexes 11 and 12 are stat fields 14 and 15, the user and system times, and a
                // sum that would overflow is reported as -1.
                long user = Long.parseLong(fields[11]), system = Long.parseLong(fields[12]);
                cpu = user < 0L || system < 0L || user > Long.MAX_VALUE - system ? -1L : user + system;
            } catch (RuntimeException malformed) { cpu = -1L; }
            cpuTicks = cpu;
            long pages;
            // Index 21 is stat field 24, the resident page count.
            try { pages = Long.parseLong(fields[21]); }
            catch (RuntimeException malformed) { pages = -1L; }
            residentPages = pages;
        }
    }

    static final class Poll {
        /**
         * This shared result means the process is not known to have ended.
         */
        static final Poll UNKNOWN_OR_ALIVE = new Poll(false, -1);
        final boolean gone;
        final int status;

        Poll(boolean gone, int status) {
            this.gone = gone;
            this.status = status;
        }
    }

    /**
     * Probe and Sleeper keep the polling logic in watch apart from /proc and from real sleeping.
     */
    interface Probe {
        Identity discover();
        Poll inspect(Identity launched);
    }

    interface Sleeper {
        void sleep(long milliseconds) throws InterruptedException;
    }

    static Identity read(File proc) throws IOException {
        return new Identity(new String(
                Files.readAllBytes(new File(proc, "stat").toPath()), StandardCharsets.US_ASCII));
    }

    static void watch(Probe probe, BooleanSupplier stopped,
                      Sleeper sleeper, IntConsumer completion)
            throws InterruptedException {
        Identity launched = null;
        int missingIdentitySamples = 0;
        // Discovery retries once a second for the first nine misses, then every five seconds until
        // a process is found or the watch is stopped.
        while (!stopped.getAsBoolean() && launched == null) {
            launched = probe.discover();
            if (launched == null && ++missingIdentitySamples < 10) sleeper.sleep(1_000L);
            else if (launched == null) sleeper.sleep(5_000L);
        }
        // This loop is reached either with launched set or with stopped already true, and in the
        // second case it ends before running.
        while (!stopped.getAsBoolean()) {
            sleeper.sleep(1_000L);
            if (stopped.getAsBoolean()) return;
            Poll sample = probe.inspect(launched);
            if (!sample.gone) continue;
            // A live process with a different PID or start time is a new game
            // process; follow it instead of reporting completion.
            Identity replacement = probe.discover();
            // With an unknown exit status, look for a replacement once more
            // after a second.
            if (replacement == null && sample.status == -1) {
                sleeper.sleep(1_000L);
                if (stopped.getAsBoolean()) return;
                replacement = probe.discover();
            }
            // A replacement with the same PID and start time is the same process, so it falls
            // through and the status is reported.
            if (replacement != null && replacement.alive
                    && (replacement.pid != launched.pid || replacement.started != launched.started)) {
                launched = replacement;
                continue;
            }
            // Completion is reported at most once, after which the watch ends.
            if (!stopped.getAsBoolean()) completion.accept(sample.status);
            return;
        }
    }

    /** Converts a launch time in milliseconds since boot to clock ticks.
     *  Callers must treat negative results as unknown. */
    static long minimumStartTicks(long millisecondsSinceBoot, long ticksPerSecond) {
        // Example: 12,345 ms at 100 ticks per second gives 12 * 100 + 345 * 100 / 1000 = 1200 + 34
        // = 1234. Whole seconds and the remainder are scaled separately, and any overflow still
        // yields -1.
        if (millisecondsSinceBoot < 0L || ticksPerSecond <= 0L) return -1L;
        try {
            return Math.addExact(
                    Math.multiplyExact(millisecondsSinceBoot / 1_000L, ticksPerSecond),
                    Math.multiplyExact(millisecondsSinceBoot % 1_000L, ticksPerSecond) / 1_000L);
        } catch (ArithmeticException impossible) {
            return -1L;
        }
    }

    public synchronized void start(String exe, long launchElapsedMillis,
                                   IntConsumer completion) {
        // Only the first call with a game executable starts a worker; later calls, and calls made
        // after close, are ignored.
        if (worker != null || closed || !GameFolder.isGameExecutable(exe)) return;
        Object runtimeSource = GameSessionRecord.cpuSource();
        worker = new Thread(() -> {
            try {
                long clock = -1L, pageSize = -1L;
                // Either value stays -1 when sysconf fails. With an unknown clock,
                // minimumStartTicks is -1 and discover never accepts a process, so the search goes
                // on until close.
                try { clock = Os.sysconf(OsConstants._SC_CLK_TCK); }
                catch (RuntimeException unavailable) {}
                try { pageSize = Os.sysconf(OsConstants._SC_PAGESIZE); }
                catch (RuntimeException unavailable) {}
                final long ticksPerSecond = clock, residentPageSize = pageSize;
                // Only processes started at or after the launch are accepted.
                final long minimumStartTicks = minimumStartTicks(launchElapsedMillis, clock);
                Probe probe = new Probe() {
                    @Override public Identity discover() {
                        Identity launched = null;
                        // listFiles returns null when /proc cannot be listed, and that counts as
                        // no process found.
                        File[] entries = new File("/proc").listFiles();
                        if (entries == null) return null;
                        for (File process : entries) {
                            if (!process.getName().matches("[0-9]+")) continue;
                            try {
                                // Only processes owned by this app's UID are eligible.
                                if (Os.stat(process.getPath()).st_uid != android.os.Process.myUid()) continue;
                                Identity candidate = read(process);
                                // Among the matching processes, the one with the latest start time
                                // wins.
                                if (minimumStartTicks >= 0L && candidate.started >= minimumStartTicks
                                        && candidate.alive && candidate.name.equalsIgnoreCase(exe)
                                        && (launched == null || candidate.started > launched.started)) {
                                    launched = candidate;
                                }
                            } catch (IOException | ErrnoException disappeared) {
                                // The process may vanish or be unreadable during enumeration.
                            } catch (RuntimeException malformedStat) {
                                // A malformed stat entry is skipped.
                            }
                        }
                        return launched;
                    }

                    @Override public Poll inspect(Identity launched) {
                        File process = new File("/proc/" + launched.pid);
                        boolean changed = false;
                        int status = -1;
                        try {
                            // A different start time means the PID was reused.
                            Identity current = read(process);
                            // changed means the watched process is dead or its PID now belongs to
                            // another process; the exit status is kept only in the first case.
                            changed = !current.alive || current.started != launched.started;
                            if (current.started == launched.started && !current.alive)
                                status = current.exitStatus;
                            // Resource samples are taken only while the same process is alive and
                            // the watch is still open.
                            if (!changed && !closed) {
                                long now = SystemClock.elapsedRealtime();
                                GameSessionRecord.sampleGameProcess(runtimeSource, current.pid,
                                        current.started, current.cpuTicks, ticksPerSecond,
                                        current.residentPages, residentPageSize, now);
                                GameSessionRecord.sampleGameResources(runtimeSource, now);
                            }
                        } catch (IOException procRaceOrDenial) {
                            // Distinguish an ended PID from unreadable metadata
                            // by using the stat syscall.
                            GameSessionRecord.pauseGameCpu(runtimeSource);
                            try { Os.stat(process.getPath()); }
                            catch (ErrnoException exact) {
                                // Only ENOENT proves procfs object absence.
                                changed = exact.errno == OsConstants.ENOENT;
                            }
                        } catch (RuntimeException malformedStat) {
                            GameSessionRecord.pauseGameCpu(runtimeSource);
                        }
                        // Any read failure other than ENOENT, including a malformed stat line,
                        // leaves the process treated as alive.
                        return changed ? new Poll(true, status) : Poll.UNKNOWN_OR_ALIVE;
                    }
                };
                watch(probe, () -> closed, Thread::sleep, status -> {
                    // Exit status 9 (SIGKILL) is recorded as a game signal.
                    if (status == 9) GameSessionRecord.recordGameSignal(runtimeSource);
                    completion.accept(status);
                });
            } catch (InterruptedException shutdown) {
                // An interrupt from close ends the watch, and the interrupt flag is restored
                // before the thread exits.
                Thread.currentThread().interrupt();
            }
        }, "GameLifetime");
        worker.setDaemon(true);
        worker.start();
    }

    @Override public synchronized void close() {
        // The flag stops the loops at their next check, and the interrupt cuts short any sleep in
        // progress. worker is not cleared, so start stays a no-op afterwards.
        closed = true;
        Thread watched = worker;
        if (watched != null) watched.interrupt();
    }
}
