/*
 * Wraps a native archive handle: the constructor opens the archive at a path, or creates it when
 * asked, and every member method passes that handle with a member name to native code. The static
 * initializer loads imito_mpq before any native method can run.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;

/** Small JNI wrapper around the bundled native MPQ archive library. */
final class RebuffedArchive implements AutoCloseable {
    static { System.loadLibrary("imito_mpq"); }
    /**
     * Zero means closed, and close() clears it before the native call, so a second close does
     * nothing even if the first one threw.
     */
    private long handle;
    RebuffedArchive(File archive, boolean create) throws IOException {
        handle = open(archive.getAbsolutePath(), create);
    }
    long size(String name) throws IOException { return size(handle, name); }
    String hash(String name) throws IOException { return hash(handle, name); }
    void extract(String member, File output) throws IOException {
        extract(handle, member, output.getAbsolutePath());
    }
    void put(String member, File input) throws IOException {
        put(handle, member, input.getAbsolutePath());
    }
    @Override public void close() throws IOException {
        if (handle == 0) return;
        long value = handle;
        handle = 0;
        close(value);
    }

    /**
     * Works on a plain path and needs no open handle.
     */
    static native String fileHash(String path) throws IOException;
    private static native long open(String path, boolean create) throws IOException;
    private static native long size(long handle, String member) throws IOException;
    private static native String hash(long handle, String member) throws IOException;
    private static native void extract(long handle, String member, String output) throws IOException;
    private static native void put(long handle, String member, String input) throws IOException;
    private static native void close(long handle) throws IOException;
}
