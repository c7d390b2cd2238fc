package com.caltania;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The game surface of a device for tests: Robolectric draws no GL surface, so PixelCopy of the
 * X server view and glReadPixels on the renderer's thread read the screen content that the test
 * last handed to the renderer (surface pixels = screen pixels; GL rows count from the bottom).
 * Use with @Config(shadows = {GameSurface.Copy.class, GameSurface.Gl.class}).
 */
public final class GameSurface {
    static volatile Bitmap content;

    private GameSurface() {
    }

    private static int pixel(int x, int y) {
        Bitmap screen = content;
        return screen == null || x < 0 || y < 0 || x >= screen.getWidth() || y >= screen.getHeight()
                ? 0 : screen.getPixel(x, y);
    }

    @Implements(PixelCopy.class)
    public static class Copy {
        @Implementation
        protected static void request(SurfaceView source, Rect rect, Bitmap dest,
                                      PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            for (int y = rect.top; y < rect.bottom; y++)
                for (int x = rect.left; x < rect.right; x++) dest.setPixel(x - rect.left, y - rect.top, pixel(x, y));
            int result = content == null ? PixelCopy.ERROR_SOURCE_NO_DATA : PixelCopy.SUCCESS;
            handler.post(() -> listener.onPixelCopyFinished(result));
        }
    }

    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            ByteBuffer out = (ByteBuffer) pixels;
            int height0 = content == null ? 0 : content.getHeight();
            for (int row = 0; row < height; row++)
                for (int column = 0; column < width; column++) {
                    int argb = pixel(x + column, height0 - 1 - (y + row));
                    int at = (row * width + column) * 4;
                    out.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8)).put(at + 2, (byte) argb)
                            .put(at + 3, (byte) 0xff);
                }
        }
    }
}

