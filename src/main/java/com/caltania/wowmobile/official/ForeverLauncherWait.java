/*
 * Supervises a launched process together with a companion server process. await waits for the
 * current process to exit, then runs the server until it exits. It repeats until the retry
 * predicate approves or the work is cancelled. The current supplier may swap in a new process at
 * any time, and a swap makes await start over with the new process. stopForReload ends both
 * processes within time limits.
 */
package com.caltania.wowmobile.official;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class ForeverLauncherWait {
    interface ServerWait {
        Process start() throws IOException;
    }

    /**
     * Waits up to currentTimeout and force-kills current if it has not exited. Without a server,
     * returns whether current exited on its own. With a server, the result depends only on the
     * server: true unless it is still running after the server is force-killed and waited on once
     * more.
     */
    static boolean stopForReload(Process current, Process server, long currentTimeout,
            long serverTimeout) throws InterruptedException {
        boolean stopped = current.waitFor(currentTimeout, TimeUnit.MILLISECONDS);
        if (!stopped) current.destroyForcibly();
        if (server == null) return stopped;
        if (server.isAlive()
                && !server.waitFor(serverTimeout, TimeUnit.MILLISECONDS)) {
            server.destroyForcibly();
            if (!server.waitFor(serverTimeout, TimeUnit.MILLISECONDS)) return false;
        }
        return true;
    }

    /**
     * Returns the last exit status, or -1 if cancellation comes before any wait finishes. A server
     * start failure is rethrown only once retry approves.
     */
    static int await(Supplier<Process> current, BooleanSupplier suspended,
            BooleanSupplier cancelled, ServerWait runServerToExit, Predicate<Process>
            retry) throws IOException, InterruptedException {
        int status = -1;
        while (!cancelled.getAsBoolean()) {
            Process process = current.get();
            status = process.waitFor();
            // If the process was replaced or cancelled during the wait or the pause, the loop
            // moves on to whatever process is current.
            if (!isCurrent(process, current, suspended, cancelled)) continue;
            IOException launchError = null;
            try {
                Process server = runServerToExit.start();
                try {
                    // Polls every 100 ms, so cancellation or a replaced process ends the wait
                    // without waiting for the server to exit.
                    while (!cancelled.getAsBoolean() && process == current.get()
                            && !server.waitFor(100L, TimeUnit.MILLISECONDS)) {
                    }
                } finally {
                    // The finally block makes sure the server never outlives this round, even when
                    // polling stops early or is interrupted.
                    if (server.isAlive()) server.destroyForcibly();
                }
            } catch (IOException e) {
                launchError = e;
            }
            // Keeps asking retry while this process stays current. Once the process is replaced or
            // cancel is set, the outer loop takes over.
            while (isCurrent(process, current, suspended, cancelled)) {
                if (!retry.test(process)) continue;
                if (launchError != null) throw launchError;
                return status;
            }
        }
        return status;
    }

    private static boolean isCurrent(Process process, Supplier<Process> current,
            BooleanSupplier suspended, BooleanSupplier cancelled) throws InterruptedException {
        while (!cancelled.getAsBoolean() && process == current.get()
                && suspended.getAsBoolean()) {
            Thread.sleep(100L);
        }
        return !cancelled.getAsBoolean() && process == current.get();
    }

    /**
     * The threshold is 90 s normally and 180 s after a settings change. For example, 120,000 ms
     * visible gives true without a settings change and false with one.
     */
    static boolean offerRetry(boolean settingsChanged, boolean cancelled,
            long visibleMillis) {
        if (cancelled) return false;
        return visibleMillis >= (settingsChanged ? 180_000L : 90_000L);
    }
}
