/*
 * Runs probe stages strictly one at a time through a Backend. SYSTEM always runs first,
 * ALTERNATIVE follows if its predicate accepts the SYSTEM data, and FOREVER_PANVK_R10 follows if
 * its predicate accepts the latest data; the sequence then hands the last non-null data to
 * complete. Each stage receives the data measured so far, a deadline that counts as a finish with
 * no data, and a callback tagged with that stage, so reports from an older stage are ignored. The
 * next stage starts only from the backend's stop callback.
 */
package com.caltania.wowmobile;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Runs the startup probes one after another, each only after the previous one has stopped. */
final class WrathRTProbeSequence<T> {
    enum Stage { SYSTEM, ALTERNATIVE, FOREVER_PANVK_R10 }

    interface Result<T> {
        void receive(boolean done, T data);
    }

    /**
     * stop must eventually run the given callback or the sequence never advances. cancelDeadline
     * is called with the same Runnable instance that was passed to deadline.
     */
    interface Backend<T> {
        void start(Stage stage, T current, Result<T> update);
        void stop(Stage stage, Runnable stopped);
        void deadline(Runnable action);
        void cancelDeadline(Runnable action);
    }

    private final Backend<T> backend;
    private final Predicate<T> alternative;
    private final Predicate<T> foreverPanvkR10;
    private final Consumer<T> complete;
    private T measured;
    private Stage stage;
    private boolean stopping;
    private boolean finished;
    private Runnable deadline;

    WrathRTProbeSequence(Backend<T> backend, Predicate<T> alternative,
                         Consumer<T> complete) {
        // A predicate that always fails disables the FOREVER_PANVK_R10 stage.
        this(backend, alternative, data -> false, complete);
    }

    WrathRTProbeSequence(Backend<T> backend, Predicate<T> alternative,
                         Predicate<T> foreverPanvkR10, Consumer<T> complete) {
        this.backend = backend;
        this.alternative = alternative;
        this.foreverPanvkR10 = foreverPanvkR10;
        this.complete = complete;
    }

    void start() {
        // Only the first call starts the sequence; later calls and calls after completion do
        // nothing.
        if (stage == null && !finished) run(Stage.SYSTEM);
    }

    private void run(Stage next) {
        stage = next;
        stopping = false;
        // Stored so that cancelDeadline receives the same instance that was scheduled.
        deadline = () -> receive(next, true, null);
        backend.deadline(deadline);
        try {
            backend.start(next, measured, (done, data) -> receive(next, done, data));
        } catch (RuntimeException failure) {
            // A start that throws is treated as a finished stage without new data.
            receive(next, true, null);
        }
    }

    private void receive(Stage source, boolean done, T data) {
        if (finished || stopping || source != stage) return;
        // Partial reports also replace measured, so a timeout after partial data still passes that
        // data on.
        if (data != null) measured = data;
        if (!done) return;
        // Set before stopping so that reports arriving during stop are dropped.
        stopping = true;
        backend.cancelDeadline(deadline);
        backend.stop(source, () -> stopped(source));
    }

    private void stopped(Stage source) {
        if (finished || source != stage || !stopping) return;
        if (source == Stage.SYSTEM && measured != null && alternative.test(measured)) {
            run(Stage.ALTERNATIVE);
            return;
        }
        // Reached from SYSTEM or ALTERNATIVE but never from itself, so each stage runs at most
        // once.
        if (source != Stage.FOREVER_PANVK_R10 && measured != null
                && foreverPanvkR10.test(measured)) {
            run(Stage.FOREVER_PANVK_R10);
            return;
        }
        // measured may be null here if no stage ever reported data.
        finished = true;
        complete.accept(measured);
    }
}
