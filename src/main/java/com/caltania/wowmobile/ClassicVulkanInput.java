/*
 * Opens a content URI through a small daemon worker pool and returns a stream whose open and every
 * read run on a worker, while the calling thread polls for cancellation, interruption and one
 * deadline. open hands Owner.cancel to the caller's hook and then runs the open task through
 * Owner.await. That task parks the resulting stream in Owner.input only if the request is still
 * live. DocumentInput sends each read through Owner.read, which also goes through await, so the
 * deadline set at open bounds the stream's whole life. Owner's lock and its reading and closed
 * flags decide which thread closes the underlying stream.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Opens a driver document on bounded worker threads, honouring cancellation and a deadline. */
final class ClassicVulkanInput {
    /**
     * Two core threads plus a queue of two means a fifth task in flight at once is rejected by
     * AbortPolicy, which await reports as an IOException.
     */
    private static final ThreadPoolExecutor IO = pool("ImitoDriverDocument", true);
    /**
     * It has no core threads and a SynchronousQueue, so at most two cancel tasks run at once and
     * any further execute is rejected.
     */
    private static final ThreadPoolExecutor CANCEL = pool("ImitoDriverDocumentCancel", false);
    private static ThreadPoolExecutor pool(String name, boolean retain) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(retain ? 2 : 0, 2, 30, TimeUnit.SECONDS,
                retain ? new ArrayBlockingQueue<>(2) : new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon threads keep this pool from holding the process alive, and
            // allowCoreThreadTimeOut lets even the retained core threads exit after 30 idle
            // seconds.
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    static InputStream open(Context context, Uri uri, BooleanSupplier cancelled,
                            Consumer<Runnable> cancel) throws IOException {
        return open(context, uri, cancelled, cancel, 120_000L);
    }

    static InputStream open(Context context, Uri uri, BooleanSupplier cancelled,
                            Consumer<Runnable> cancel, long timeout) throws IOException {
        // The timeout is in milliseconds and must lie in 1..120000; a null argument or an
        // out-of-range value fails before any worker is used.
        if (context == null || uri == null || cancelled == null || cancel == null || timeout <= 0
                || timeout > 120_000L) throw new IOException("Invalid driver document request.");
        Owner owner = new Owner(cancelled, timeout);
        // The hook is registered before the open starts, so a cancel during the open already sets
        // closed and cancels the signal passed to the resolver.
        cancel.accept(owner::cancel);
        try {
            owner.await(() -> {
                owner.check();
                AssetFileDescriptor descriptor = context.getContentResolver()
                        .openAssetFileDescriptor(uri, "r", owner.signal);
                if (descriptor == null) throw new IOException("Driver document unavailable.");
                InputStream stream;
                try {
                    stream = new FilterInputStream(descriptor.createInputStream()) {
                        @Override public void close() throws IOException {
                            try { super.close(); } finally { descriptor.close(); }
                        }
                    };
                } catch (Exception|Error failure) {
                    // No wrapper owns the descriptor yet, so it is closed here; a close failure is
                    // attached as suppressed and does not replace the original failure.
                    try { descriptor.close(); } catch (IOException closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                    throw failure;
                }
                boolean retained = false;
                // Storing under the Owner lock pairs with Owner.close: either close finds the
                // stored stream and closes it, or this block sees closed and closes the stream
                // itself, so neither order leaves it open.
                synchronized (owner) {
                    if (!owner.closed && !owner.cancelled.getAsBoolean()
                            && System.nanoTime() < owner.deadline) {
                        owner.input = stream;
                        retained = true;
                    }
                }
                if (!retained) {
                    stream.close();
                    throw cancelled();
                }
                return null;
            });
            return new DocumentInput(owner);
        } catch (IOException failure) {
            // If await gave up while the worker is still running, closed is now set, and a stream
            // the worker opens later is closed by that worker instead of being kept.
            owner.close();
            throw failure;
        }
    }

    private static InterruptedIOException cancelled() {
        return new InterruptedIOException("Driver document cancelled or timed out.");
    }

    private static final class Chunk {
        final byte[] bytes; final int count;
        Chunk(byte[] bytes, int count) { this.bytes = bytes; this.count = count; }
    }

    /**
     * input and reading are guarded by the Owner monitor, and closed is volatile so check can read
     * it without the lock; the deadline is in System.nanoTime units and never moves after
     * construction.
     */
    private static final class Owner {
        final CancellationSignal signal = new CancellationSignal();
        final AtomicBoolean signalRequested = new AtomicBoolean();
        final BooleanSupplier cancelled; final long deadline;
        InputStream input; boolean reading; volatile boolean closed;
        Owner(BooleanSupplier cancelled, long timeout) {
            this.cancelled = cancelled;
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        }
        void check() throws IOException {
            if (closed || cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()
                    || System.nanoTime() >= deadline) throw cancelled();
        }
        void cancel() {
            closed = true;
            // compareAndSet makes the signal cancel at most once however often cancel is called,
            // and it runs on CANCEL so the caller does not block; if that pool rejects it, closed
            // still stays set.
            if (signalRequested.compareAndSet(false, true)) {
                try { CANCEL.execute(signal::cancel); } catch (RejectedExecutionException ignored) {}
            }
        }
        <T> T await(Callable<T> work) throws IOException {
            check();
            Future<T> future;
            try { future = IO.submit(work); }
            catch (RejectedExecutionException failure) {
                throw new IOException("Driver document workers are unavailable.");
            }
            try {
                while (true) {
                    check();
                    long delay = deadline - System.nanoTime();
                    if (delay <= 0) throw cancelled();
                    try {
                        // Each wait lasts at most 250 ms so the loop re-runs check and notices
                        // caller cancellation; with 100 ms left it waits 100 ms, then delay is at
                        // most 0 and it throws.
                        T result = future.get(Math.min(delay, TimeUnit.MILLISECONDS.toNanos(250)),
                                TimeUnit.NANOSECONDS);
                        check();
                        return result;
                    } catch (TimeoutException ignored) {}
                }
            } catch (InterruptedException failure) {
                Thread.currentThread().interrupt();
                cancel(); future.cancel(true); IO.remove((Runnable) future);
                throw cancelled();
            } catch (ExecutionException failure) {
                Throwable cause = failure.getCause();
                // IOExceptions from the task, including cancelled(), pass through unchanged; any
                // other failure becomes a generic IOException.
                if (cause instanceof IOException) throw (IOException) cause;
                throw new IOException("Unable to read driver document.");
            } catch (IOException failure) {
                cancel(); future.cancel(true); IO.remove((Runnable) future);
                throw failure;
            }
        }
        Chunk read(int length) throws IOException {
            return await(() -> {
                // Setting reading under the lock makes a concurrent close leave the stream to this
                // read, and the finally block closes it afterwards if closed was set meanwhile.
                InputStream current; synchronized (this) {
                    check(); current = input;
                    if (current == null) throw cancelled();
                    reading = true;
                }
                try {
                    // A single read returns at most 65536 bytes; for example, a request for
                    // 1,000,000 bytes yields at most 65536.
                    byte[] buffer = new byte[Math.min(length, 65536)];
                    return new Chunk(buffer, current.read(buffer));
                } finally {
                    InputStream close = null;
                    synchronized (this) {
                        reading = false;
                        if (closed) { close = input; input = null; }
                    }
                    if (close != null) close.close();
                }
            });
        }
        void close() throws IOException {
            InputStream close; synchronized (this) {
                // While a read is in progress the stream is left for that read's finally block;
                // otherwise it is taken and cleared, so it is closed only once.
                closed = true; close = reading ? null : input; if (!reading) input = null;
            }
            if (close != null) close.close();
        }
    }

    private static final class DocumentInput extends InputStream {
        final Owner owner;
        DocumentInput(Owner owner) { this.owner = owner; }
        @Override public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            while (true) {
                int count = read(one, 0, 1);
                // Reads of zero bytes are retried, and the byte is masked to 0..255 so that 0xFF
                // reads as 255, not -1.
                if (count != 0) return count < 0 ? -1 : one[0] & 0xFF;
            }
        }
        @Override public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (buffer == null) throw new NullPointerException();
            // The bounds test is written as offset > buffer.length - length so that offset +
            // length cannot overflow.
            if (offset < 0 || length < 0 || offset > buffer.length - length) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) return 0;
            try {
                Chunk chunk = owner.read(length);
                if (chunk.count > 0) System.arraycopy(chunk.bytes, 0, buffer, offset, chunk.count);
                return chunk.count;
            } catch (IOException failure) {
                owner.close(); throw failure;
            }
        }
        @Override public void close() throws IOException { owner.close(); }
    }
}
