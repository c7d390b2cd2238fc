/*
 * Decides which download failures GameDownloadService retries by itself and how long it waits.
 * Lost or slow connections, refused or reset connections, a name that does not resolve, a body
 * that ends early and the update engine's retryable server answers count as transient; the whole
 * cause chain is searched, so a wrapped timeout counts too. A pause (a plain
 * InterruptedIOException) and every other error are not retried. The wait doubles from 2 s per
 * attempt and stops growing at 60 s.
 */
package com.caltania.wowmobile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class DownloadRetryPolicy {
    private static final long FIRST_DELAY_MILLIS = 2_000L;
    private static final long MAX_DELAY_MILLIS = 60_000L;

    private DownloadRetryPolicy() {
    }

    public static boolean transientFailure(IOException failure) {
        int depth = 0;
        for (Throwable cause = failure; cause != null && depth < 8; cause = cause.getCause(), depth++) {
            if (cause instanceof SocketTimeoutException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException
                    || cause instanceof EOFException
                    || cause instanceof ClientUpdateEngine.RetryableUpdateException)
                return true;
            // A reset or broken connection is a SocketException; a pause is an
            // InterruptedIOException that is not a timeout and is never retried.
            if (cause instanceof SocketException) return true;
            if (cause instanceof InterruptedIOException) return false;
        }
        return false;
    }

    /**
     * 2 s, 4 s, 8 s, 16 s, 32 s, then 60 s for every later attempt.
     */
    public static long delayMillis(int attempt) {
        int step = Math.max(0, Math.min(attempt, 5));
        return Math.min(MAX_DELAY_MILLIS, FIRST_DELAY_MILLIS << step);
    }
}
