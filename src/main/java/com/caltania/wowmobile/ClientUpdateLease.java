/*
 * Holds an exclusive file lock on .imito-update/client.lock inside a client folder, so an update
 * and a game launch never work on the same client together. update takes the lock for updating,
 * while prepare and claimGame take it for a launch and refuse an interrupted client. A Preparation
 * owns a launch lease while Work holders write to the client, then hands it off through a ticket
 * in a static map. claimGame redeems that ticket, and cancelHandoff discards it.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientUpdateLease implements AutoCloseable {
    private final RandomAccessFile file;
    private final FileLock lock;

    private ClientUpdateLease(File root) throws IOException {
        ClientUpdateEngine.mkdir(ClientUpdateManifest.resolve(root, ".imito-update"));
        File path = ClientUpdateManifest.resolve(root, ".imito-update/client.lock");
        file = new RandomAccessFile(path, "rw");
        try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this process already holds one on the file. Both
            // cases, including the IOException thrown for null, end in the same rethrow, and the
            // file is closed first so no descriptor stays open.
            FileLock claimed = file.getChannel().tryLock();
            if (claimed == null) {
                throw new IOException("Close the game in both app editions before updating this client.");
            }
            lock = claimed;
        } catch (IOException | OverlappingFileLockException exception) {
            file.close();
            throw new IOException("This client is already in use. Close the game or wait for its update.",
                    exception);
        }
    }

    public static ClientUpdateLease update(File root) throws IOException {
        return new ClientUpdateLease(root);
    }

    /**
     * If the incomplete check fails or throws, the new lease is closed before rethrowing, so a
     * refused launch never keeps the lock.
     */
    private static ClientUpdateLease forGame(File root) throws IOException {
        ClientUpdateLease lease = new ClientUpdateLease(root);
        try {
            if (ClientUpdateEngine.incomplete(root)) {
                throw new IOException("Finish the interrupted client update before pressing PLAY.");
            }
            return lease;
        } catch (IOException | RuntimeException exception) {
            lease.close();
            throw exception;
        }
    }

    /**
     * Maps a ticket to its handed-off Preparation; every access is inside synchronized(handoffs).
     */
    private static final Map<String, Preparation> handoffs = new HashMap<>();

    public static Preparation prepare(File root) throws IOException {
        return new Preparation(root.getCanonicalPath(), forGame(root));
    }

    /**
     * The ticket is removed before use, so each ticket can be redeemed only once. A null or
     * unknown ticket falls back to a fresh launch lease. On a path mismatch, the handed-off lease
     * is closed instead of being returned.
     */
    public static ClientUpdateLease claimGame(File root, String ticket) throws IOException {
        Preparation preparation;
        synchronized (handoffs) {
            preparation = ticket == null ? null : handoffs.remove(ticket);
        }
        if (preparation == null) return forGame(root);
        synchronized (preparation) {
            try {
                if (!root.getCanonicalPath().equals(preparation.path)) {
                    throw new IOException("The game client changed during launch.");
                }
                return preparation.lease;
            } catch (IOException | RuntimeException exception) {
                preparation.lease.close();
                throw exception;
            }
        }
    }

    public static void cancelHandoff(String ticket) {
        Preparation preparation;
        synchronized (handoffs) {
            preparation = handoffs.remove(ticket);
        }
        if (preparation != null) preparation.lease.close();
    }

    @Override
    public synchronized void close() {
        try {
            lock.release();
        } catch (IOException ignored) {
        }
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }

    public static final class Preparation implements AutoCloseable {
        private final String path;
        private final ClientUpdateLease lease;
        private boolean closed;
        private boolean handedOff;
        private int writers;

        private Preparation(String path, ClientUpdateLease lease) {
            this.path = path;
            this.lease = lease;
        }

        public synchronized boolean isCancelled() {
            return closed;
        }

        /**
         * Returns null after close or handoff. Every returned Work must be closed, because its
         * close is what lowers writers.
         */
        public synchronized Work beginWrite() {
            if (closed || handedOff) return null;
            writers++;
            return new Work(this);
        }

        public synchronized String handoff() {
            // A handoff needs at least one writer-free moment; after it, the lease belongs to
            // claimGame's caller or to cancelHandoff, and neither close nor finishedWrite releases
            // it.
            if (closed || handedOff || writers != 0) {
                throw new IllegalStateException("Client preparation is not ready.");
            }
            String ticket = UUID.randomUUID().toString();
            synchronized (handoffs) {
                handoffs.put(ticket, this);
            }
            handedOff = true;
            return ticket;
        }

        public String path() {
            return path;
        }

        private synchronized void finishedWrite() {
            writers--;
            // The lease is released by whichever comes last, close or the final finishedWrite, and
            // only if it was never handed off.
            if (closed && writers == 0 && !handedOff) lease.close();
        }

        @Override
        public synchronized void close() {
            closed = true;
            if (writers == 0 && !handedOff) lease.close();
        }
    }

    public static final class Work implements AutoCloseable {
        private Preparation preparation;

        private Work(Preparation preparation) {
            this.preparation = preparation;
        }

        @Override
        public synchronized void close() {
            // Clearing preparation makes a second close do nothing, so writers is lowered only
            // once per Work.
            if (preparation == null) return;
            preparation.finishedWrite();
            preparation = null;
        }
    }
}
