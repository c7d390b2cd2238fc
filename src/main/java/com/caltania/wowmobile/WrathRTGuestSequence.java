/*
 * Runs a guest launch command with an optional fallback. start spawns the preferred client, and a
 * clean exit while a fallback is pending spawns the fallback next. Otherwise the exit code goes to
 * completion, at most once. Each launch gets a Ticket guarded by this object's lock, so late exit
 * callbacks from replaced or stopped launches are ignored. stop kills the current process and
 * closes the sequence, and start may be called only once.
 */
package com.caltania.wowmobile;

import java.util.function.IntConsumer;

public final class WrathRTGuestSequence {
    public interface Spawner {
        int spawn(String wineLauncher, IntConsumer onExit);
    }

    /**
     * pid stays -1 until spawn returns. exited makes ended handle a ticket only once, and
     * cancelled marks a stop.
     */
    private static final class Ticket {
        int pid = -1;
        boolean exited;
        boolean cancelled;
    }

    private final Spawner spawner;
    private final IntConsumer killer;
    private final IntConsumer completion;
    private Ticket current;
    private boolean closed;

    public WrathRTGuestSequence(Spawner spawner, IntConsumer killer,
            IntConsumer completion) {
        this.spawner = spawner;
        this.killer = killer;
        this.completion = completion;
    }

    public void start(String preferredClient, String fallbackClient) {
        String command;
        String compatibilityFallback;
        synchronized (this) {
            if (current != null || closed)
                throw new IllegalStateException("Session already started");
            // Without a preferred client the fallback becomes the command and there is no second
            // attempt. If both are null, null is passed to the spawner.
            command = preferredClient != null ? preferredClient : fallbackClient;
            compatibilityFallback = preferredClient != null ? fallbackClient : null;
        }
        launch(command, compatibilityFallback);
    }

    private void launch(String command, String compatibilityFallback) {
        Ticket ticket = new Ticket();
        int spawned = -1;
        // current is set before spawning, so an exit callback fired during spawn is recognized as
        // belonging to this ticket.
        synchronized (this) {
            if (closed)
                return;
            current = ticket;
        }
        try {
            spawned = spawner.spawn(command,
                    code -> ended(ticket, code, compatibilityFallback));
        } catch (RuntimeException error) {
            spawned = -1;
        }
        synchronized (this) {
            ticket.pid = spawned;
            // A stop() that arrived while spawning could not kill the process yet.
            if (ticket.cancelled && !ticket.exited && spawned > 0)
                killer.accept(spawned);
        }
        // A non-positive pid counts as failure with code 127. If the exit callback already ran,
        // ticket.exited makes this call do nothing.
        if (spawned <= 0)
            ended(ticket, 127, compatibilityFallback);
    }

    private void ended(Ticket ticket, int code, String compatibilityFallback) {
        boolean complete;
        synchronized (this) {
            if (ticket.exited)
                return;
            ticket.exited = true;
            if (closed || ticket.cancelled || current != ticket)
                return;
            // A clean exit with a pending fallback continues with the fallback.
            complete = code != 0 || compatibilityFallback == null;
            if (complete)
                closed = true;
        }
        if (complete) {
            completion.accept(code);
            return;
        }
        launch(compatibilityFallback, null);
    }

    public synchronized int pid() {
        // Gives -1 before the first spawn returns its pid, and after the process exited or was
        // stopped.
        return current != null && !current.exited && !current.cancelled
                ? current.pid : -1;
    }

    public synchronized void stop() {
        // closed is set first so that a launch not yet registered returns without spawning, and an
        // exit in progress does not report completion.
        closed = true;
        Ticket activeTicket = current;
        if (activeTicket == null || activeTicket.exited || activeTicket.cancelled)
            return;
        activeTicket.cancelled = true;
        int pid = activeTicket.pid;
        // While pid is still -1 the kill is left to launch, which kills the process after spawn
        // returns because cancelled is set.
        if (pid > 0)
            killer.accept(pid);
    }
}
