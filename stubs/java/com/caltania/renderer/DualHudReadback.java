/*
 * Stand-in for the GL readback (pixel buffer and fence) that copies the HUD strip of each drawn
 * frame into a software ARGB_8888 bitmap. Here the strip is copied from the bitmap the renderer
 * stand-in was given. Frames carry a generation that invalidate bumps when the canvas or the
 * context changes, and a sequence per capture; release hands the bitmap back to a small pool.
 */
package com.caltania.renderer;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayDeque;

public final class DualHudReadback {
    private final ArrayDeque<Bitmap> pool = new ArrayDeque<>();
    private long generation;
    private long sequence;

    /** Copies the columns x to x + width of source into a pooled bitmap. */
    synchronized Frame capture(Bitmap source, int x, int width) {
        int height = source.getHeight();
        Bitmap bitmap = null;
        for (Bitmap pooled : pool) {
            if (pooled.getWidth() == width && pooled.getHeight() == height) {
                bitmap = pooled;
                break;
            }
        }
        if (bitmap != null) pool.remove(bitmap);
        else bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, x, 0, width, height);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new Frame(bitmap, generation, ++sequence, SystemClock.uptimeMillis());
    }

    /** Frames captured so far stop being current. */
    synchronized void invalidate() {
        generation++;
        pool.clear();
    }

    private synchronized void recycle(Bitmap bitmap, long frameGeneration) {
        if (frameGeneration == generation && pool.size() < 3) pool.add(bitmap);
    }

    private synchronized boolean current(long frameGeneration) {
        return frameGeneration == generation;
    }

    public final class Frame {
        private final Bitmap bitmap;
        private final long generation;
        private final long sequence;
        private final long capturedAtMs;
        private volatile boolean released;

        private Frame(Bitmap bitmap, long generation, long sequence, long capturedAtMs) {
            this.bitmap = bitmap;
            this.generation = generation;
            this.sequence = sequence;
            this.capturedAtMs = capturedAtMs;
        }

        public Bitmap bitmap() {
            return bitmap;
        }

        public int width() {
            return bitmap.getWidth();
        }

        public int height() {
            return bitmap.getHeight();
        }

        public long generation() {
            return generation;
        }

        public long sequence() {
            return sequence;
        }

        /** On the SystemClock.uptimeMillis clock. */
        public long capturedAtMs() {
            return capturedAtMs;
        }

        /** False once released or once the canvas or context it came from is gone. */
        public boolean isCurrent() {
            return !released && current(generation);
        }

        public void release() {
            synchronized (this) {
                if (released) return;
                released = true;
            }
            recycle(bitmap, generation);
        }
    }
}
