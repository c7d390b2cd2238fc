/*
 * Gates an automatic press of Battle.net's Play button so it goes out only when the account and
 * client progress allow it, and tracks whether the game window followed. dispatch records any
 * sighting of the game window, asks readyForDispatch, then calls the supplied sender. A thrown
 * failure schedules a retry 10 s later and counts toward three attempts. Every method synchronizes
 * on the instance, so observation and sending happen as one step with no interleaved state
 * changes.
 */
package com.caltania.wowmobile.official;

import java.io.IOException;

/** Repeated, stage-gated delivery of the one Battle.net Play click. */
public final class ForeverLaunchRequest {
    /** Delivers one Play request. */
    @FunctionalInterface
    public interface Dispatch {
        boolean send() throws IOException;
    }

    private static final long RETRY_MS = 10_000L;
    private static final long RESPONSE_TIMEOUT_MS = 60_000L;
    private static final long AUTOMATIC_WINDOW_MS = 90_000L;
    private static final int MAX_ATTEMPTS = 3;

    private final boolean automatic;
    private long sentAt;
    private boolean downloadPaused;
    private long initialRequestAt = -1L;
    private boolean accountReady;
    private boolean dispatched;
    private boolean gameSeen;
    private boolean manualPlayRequired;
    private int failedAttempts;
    private long retryAt;

    public ForeverLaunchRequest(boolean automatic) {
        this.automatic = automatic;
    }

    /** Binds observation and delivery into one serialized transition. */
    public synchronized boolean dispatch(ForeverProgress progress, boolean gameWindowObserved,
                                         long now, Dispatch sender) throws IOException {
        if (gameWindowObserved) gameSeen = true;
        if (!readyForDispatch(progress, now)) return false;
        if (initialRequestAt < 0) initialRequestAt = now;
        try {
            // A false return means nothing was sent; state is unchanged, so the next call may try
            // again with no delay and no counted failure.
            if (!sender.send()) return false;
        } catch (IOException e) {
            failedAttempts++;
            retryAt = now + RETRY_MS;
            throw e;
        }
        dispatched = true;
        sentAt = now;
        return true;
    }

    public synchronized boolean readyForDispatch(ForeverProgress progress, long now) {
        // Every condition must hold. Once dispatched or gameSeen is set, nothing in this class
        // clears it, so the instance never becomes ready again.
        return automatic && !manualPlayRequired && accountReady && progress != null
            && progress.mainWindowReady && !dispatched && !gameSeen
            && !downloadPaused && canRequest(progress) && failedAttempts < MAX_ATTEMPTS
            && now >= retryAt
            && (initialRequestAt < 0 || now - initialRequestAt < AUTOMATIC_WINDOW_MS);
    }

    public synchronized boolean dispatchFailed() {
        // True after three thrown failures while automatic play is still wanted and no game window
        // has appeared, letting callers report that Play could not be sent.
        return failedAttempts >= MAX_ATTEMPTS && !manualPlayRequired && accountReady
            && !gameSeen;
    }

    public synchronized void setDownloadPaused(boolean paused) {
        downloadPaused = paused;
    }

    public synchronized void setAccountReady(boolean ready) {
        accountReady = ready;
    }

    public synchronized void requireManualPlay() {
        manualPlayRequired = true;
    }

    public synchronized boolean dispatched() {
        return dispatched;
    }

    public synchronized void gameSeen() {
        gameSeen = true;
    }

    /** Whether progress shows a signed-in, playable client with no pending update. */
    public static boolean canRequest(ForeverProgress progress) {
        if (progress == null || !progress.signedIn || progress.loginForm || progress.failed
            || !progress.playable) return false;
        // UpToDate always qualifies; Update qualifies only with an empty or Complete stage, so an
        // Update in any other stage blocks the request.
        if (progress.operation.equals("UpToDate")) return true;
        return progress.operation.equals("Update")
            && (progress.stage.isEmpty() || progress.stage.equals("Complete"));
    }

    public synchronized boolean awaitingGame(long now) {
        // The response window is sentAt up to but not including sentAt + 60 s. Sent at 1000 ms,
        // this is true until 60999 and unanswered is true from 61000. A clock reading before
        // sentAt makes both false.
        return dispatched && !gameSeen && now >= sentAt && now - sentAt < RESPONSE_TIMEOUT_MS;
    }

    public synchronized boolean unanswered(long now) {
        return dispatched && !gameSeen && now >= sentAt && !awaitingGame(now);
    }
}
