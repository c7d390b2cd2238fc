/*
 * Checks DownloadRetryPolicy's two static rules: which IOExceptions transientFailure treats as
 * worth retrying, and the wait delayMillis gives for each attempt number.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.ZipException;

import org.junit.Test;

/** Which download failures the service retries by itself, and how long it waits. */
public class DownloadRetryPolicyTest {
    @Test
    public void connectionTroubleIsRetriedButPausesAndHardErrorsAreNot() {
        // The retried group is timeouts, refused or reset connections, an unresolved host, a
        // cut-off stream, a timeout carried only as the cause of a plain IOException, and the
        // engine's RetryableUpdateException. Each failure's toString is the assertion message, so
        // a failing case names itself.
        for (IOException failure : new IOException[]{new SocketTimeoutException("read timed out"),
                new ConnectException("refused"), new SocketException("Connection reset"),
                new UnknownHostException("zip.example"), new EOFException("The ZIP download was interrupted."),
                new IOException("wrapped", new SocketTimeoutException()),
                new ClientUpdateEngine.RetryableUpdateException("Update server is temporarily unavailable.")})
            assertTrue(failure.toString(), DownloadRetryPolicy.transientFailure(failure));
        // InterruptedIOException is how a pause shows up, so it must not be retried, just like a
        // missing link, a broken archive or a checksum mismatch.
        for (IOException failure : new IOException[]{new InterruptedIOException("Paused."),
                new IOException("The ZIP link was not found (HTTP 404). Check the link."),
                new ZipException("Archive is not a ZIP archive"), new IOException("Update checksum mismatch.")})
            assertFalse(failure.toString(), DownloadRetryPolicy.transientFailure(failure));
    }

    @Test
    public void backoffDoublesFromTwoSecondsUpToOneMinute() {
        // The wait doubles from 2,000 ms. Attempt 5 would be 64,000 ms and is held at 60,000 ms,
        // and attempt 6 stays there.
        long[] expected = {2_000, 4_000, 8_000, 16_000, 32_000, 60_000, 60_000};
        for (int attempt = 0; attempt < expected.length; attempt++)
            assertEquals(expected[attempt], DownloadRetryPolicy.delayMillis(attempt));
        // A huge attempt number must still yield the 60,000 ms cap, not an overflowed or negative
        // wait.
        assertEquals(60_000, DownloadRetryPolicy.delayMillis(Integer.MAX_VALUE));
    }
}
