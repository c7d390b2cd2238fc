/*
 * Stand-in for the in-app X11 display server: the MIT-SHM side of the System V shared-memory
 * store, through which the server finds the segment a client attached by its shmid.
 */
package com.caltania.xserver;

import com.caltania.sysvshm.SysVSharedMemory;

import java.nio.ByteBuffer;

public class SHMSegmentManager {
    private final SysVSharedMemory sysVSharedMemory;

    public SHMSegmentManager(SysVSharedMemory sysVSharedMemory) {
        this.sysVSharedMemory = sysVSharedMemory;
    }

    /** The segment's memory, or null when no segment has that id. */
    public ByteBuffer getSegment(int shmid) {
        return sysVSharedMemory.attach(shmid);
    }
}
