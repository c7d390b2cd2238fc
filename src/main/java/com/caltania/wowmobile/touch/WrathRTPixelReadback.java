/*
 * Reads one row of RGBA pixels asynchronously through a pixel pack buffer. request queues
 * glReadPixels into the buffer and places a fence; poll checks the fence without blocking and
 * copies the row into the caller's ByteBuffer once it signals. Only one read is in flight at a
 * time. Any GL failure sets disabled, which stays set until contextCreated.
 */
package com.caltania.wowmobile.touch;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** One-row pixel probe backed by a dedicated PIXEL_PACK_BUFFER. */
public final class WrathRTPixelReadback implements WrathRTReadback {
    private final int[] buffer = new int[1];
    private final int[] previousBinding = new int[1];
    private long fence;
    private int bytes;
    private boolean disabled;

    @Override public boolean pending() { return fence != 0L; }

    public boolean enabled() { return !disabled; }

    /**
     * Handles from a lost context are dropped without being deleted, and disabled is cleared.
     */
    @Override public void contextCreated() { buffer[0] = 0; fence = 0L; disabled = false; }

    @Override public boolean request(int x, int y, int width) {
        // Widths above 8192 are refused because the buffer is sized for 8192 RGBA pixels, 32768
        // bytes.
        if (disabled || pending() || width <= 0 || width > 8192)
            return false;
        // The caller's pack binding is saved and then restored in finally, so the probe buffer
        // never stays bound.
        GLES20.glGetIntegerv(GLES30.GL_PIXEL_PACK_BUFFER_BINDING, previousBinding, 0);
        try {
            if (buffer[0] == 0) {
                GLES20.glGenBuffers(1, buffer, 0);
                if (buffer[0] == 0) { disabled = true; return false; }
                GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer[0]);
                GLES20.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER,
                        8192 * 4,
                        null, GLES30.GL_STREAM_READ);
            } else GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer[0]);
            bytes = width * 4;
            // With a pack buffer bound, the last argument is an offset into it, so the row lands
            // in the buffer instead of in client memory.
            GLES30.glReadPixels(x, y, width, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
            fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (fence == 0L) { disabled = true; cancel(); return false; }
            GLES20.glFlush();
            return true;
        } finally { GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, previousBinding[0]); }
    }

    @Override public int poll(ByteBuffer target) {
        if (!pending()) return -1;
        // A zero timeout makes this a check, not a wait: 0 means not ready, 1 means target holds
        // the row, and -1 means nothing is pending or the read failed.
        int status = GLES30.glClientWaitSync(fence, 0, 0L);
        if (status == GLES30.GL_TIMEOUT_EXPIRED) return 0;
        if (status != GLES30.GL_ALREADY_SIGNALED && status != GLES30.GL_CONDITION_SATISFIED) {
            disabled = true; cancel(); return -1;
        }
        return finish(target);
    }

    /**
     * A fence still unsignaled at timeout disables the probe; the fence and buffer are released
     * either way.
     */
    @Override public void timeout() { if (pending()) { int status = GLES30.glClientWaitSync(fence, 0, 0L); if (status != GLES30.GL_ALREADY_SIGNALED && status != GLES30.GL_CONDITION_SATISFIED) disabled = true; } cancel(); }

    @Override public void cancel() { if (fence != 0L) GLES30.glDeleteSync(fence); fence = 0L; if (buffer[0] != 0) GLES20.glDeleteBuffers(1, buffer, 0); buffer[0] = 0; }

    private int finish(ByteBuffer target) {
        boolean ok;
        GLES20.glGetIntegerv(GLES30.GL_PIXEL_PACK_BUFFER_BINDING, previousBinding, 0);
        // The mapping borrows the probe PBO; restore the previously-bound PBO
        // even if mapping or the target copy throws.
        try {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer[0]);
            Buffer mapped = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, bytes,
                    GLES30.GL_MAP_READ_BIT);
            ok = mapped instanceof ByteBuffer;
            if (ok) {
                ByteBuffer source = (ByteBuffer) mapped;
                source.position(0); source.limit(bytes); target.clear(); target.put(source); target.flip();
                ok = GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
            }
        } finally {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, previousBinding[0]);
            GLES30.glDeleteSync(fence); fence = 0L;
        }
        // On success the buffer is kept for the next request; only a failure deletes it and
        // disables the probe.
        if (!ok) { disabled = true; cancel(); }
        return ok ? 1 : -1;
    }
}
