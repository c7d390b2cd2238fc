/*
 * Stand-in for the System V shared-memory service that the guest's libandroid-sysvshm shim talks
 * to: the segments, kept in this process's memory rather than in ashmem, by id and by key.
 */
package com.caltania.sysvshm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class SysVSharedMemory {
    private final Map<Integer, ByteBuffer> segments = new HashMap<>();
    private final Map<Integer, Integer> keys = new HashMap<>();
    private int nextId = 1;

    /**
     * shmget with IPC_CREAT: key 0 (IPC_PRIVATE) always makes a new segment, another key returns
     * its segment when one exists. -1 when size is not positive or too large for that segment.
     */
    public synchronized int get(int key, int size) {
        Integer existing = key != 0 ? keys.get(key) : null;
        if (existing != null) return size <= segments.get(existing).capacity() ? existing : -1;
        if (size <= 0) return -1;
        int shmid = nextId++;
        segments.put(shmid, ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()));
        if (key != 0) keys.put(key, shmid);
        return shmid;
    }

    /** The segment's memory, shared with every other attach; null for an unknown id. */
    public synchronized ByteBuffer attach(int shmid) {
        ByteBuffer segment = segments.get(shmid);
        return segment != null ? segment.duplicate().order(segment.order()) : null;
    }

    /** shmctl IPC_RMID; false for an unknown id. */
    public synchronized boolean delete(int shmid) {
        if (segments.remove(shmid) == null) return false;
        keys.values().remove(shmid);
        return true;
    }

    public synchronized void deleteAll() {
        segments.clear();
        keys.clear();
    }
}
