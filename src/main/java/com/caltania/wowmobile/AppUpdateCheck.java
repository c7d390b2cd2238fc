/*
 * One update check shared by every AppUpdateController in the process. begin lets one fetch run at
 * a time and none during the back-off after a failure; complete keeps the result and hands it to
 * the subscribers, and observe replays it to a subscriber that arrives later (a recreated
 * activity). A result stays pending until it is acknowledged. failed starts a back-off that doubles
 * with each failure in a row, from 30 seconds up to 30 minutes, and never shorter than the wait the
 * server asked for; retryDelay tells how long until the next attempt is due (-1 = none). complete
 * and failed run on the worker thread, so subscribers move their work to the main thread.
 */
package com.caltania.wowmobile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class AppUpdateCheck<T> {
    final class Subscription {
        private final Consumer<T> result;
        private final Runnable failure;

        private Subscription(Consumer<T> result, Runnable failure) {
            this.result = result;
            this.failure = failure;
        }

        void close() {
            synchronized (AppUpdateCheck.this) {
                subscriptions.remove(this);
            }
        }
    }

    private final List<Subscription> subscriptions = new ArrayList<>();
    private boolean running, completed, acknowledged;
    private T result;
    private int failures;
    private long retryAt = -1;

    synchronized Subscription observe(Consumer<T> onResult, Runnable onFailure) {
        Subscription subscription = new Subscription(onResult, onFailure);
        subscriptions.add(subscription);
        if (completed) onResult.accept(result);
        return subscription;
    }

    synchronized boolean begin(long now) {
        if (running || retryAt >= 0 && now < retryAt) return false;
        running = true;
        return true;
    }

    void complete(T release) {
        List<Subscription> targets;
        synchronized (this) {
            running = false;
            completed = true;
            acknowledged = false;
            result = release;
            failures = 0;
            retryAt = -1;
            targets = new ArrayList<>(subscriptions);
        }
        for (Subscription subscription : targets) subscription.result.accept(release);
    }

    void failed(long now, long minimumDelay) {
        List<Subscription> targets;
        synchronized (this) {
            running = false;
            failures++;
            long backOff = Math.min(30L * 60_000L, 30_000L << Math.min(failures - 1, 6));
            retryAt = now + Math.max(backOff, minimumDelay);
            targets = new ArrayList<>(subscriptions);
        }
        for (Subscription subscription : targets) subscription.failure.run();
    }

    synchronized long retryDelay(long now) {
        if (running || retryAt < 0) return -1;
        return Math.max(0, retryAt - now);
    }

    synchronized boolean isPending(T release) {
        return release != null && completed && release == result && !acknowledged;
    }

    synchronized void acknowledge(T release) {
        if (release != null && release == result) acknowledged = true;
    }
}
