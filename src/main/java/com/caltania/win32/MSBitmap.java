/*
 * Writes an Android Bitmap to a file as an uncompressed 24-bit BMP. The whole file is built in one
 * little-endian buffer, the alpha channel is dropped, and the method returns false if writing
 * fails.
 */
package com.caltania.win32;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MSBitmap {
    public static boolean create(Bitmap bitmap, File file) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each row must fill a multiple of 4 bytes. A width of 5 gives 15 pixel bytes plus 5 % 4 =
        // 1, for a 16-byte row. A width of 2 gives 6 + 2 = 8.
        int padding = width % 4;
        // 54 is the 14-byte file header plus the 40-byte info header.
        int contentLength = 54 + height * (width * 3 + padding);
        ByteBuffer buffer = ByteBuffer.allocate(contentLength).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort((short)0x4D42);
        buffer.putInt(contentLength);
        buffer.putInt(0);
        buffer.putInt(54);
        buffer.putInt(40);
        buffer.putInt(width);
        buffer.putInt(height);
        buffer.putShort((short)1);
        buffer.putShort((short)24);
        // Compression 0 means uncompressed; it is followed by the image size, then resolution and
        // palette fields left at zero.
        buffer.putInt(0);
        buffer.putInt(contentLength - 54);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);

        int index = 0;

        // Bitmap rows are read top first, but BMP stores the bottom row first, so the first source
        // row lands in the last file row.
        for (int y = height - 1; y >= 0; y--) {
            int offset = 54 + y * (width * 3 + padding);

            for (int x = 0; x < width; x++) {
                int color = pixels[index++];
                // Absolute puts, written in blue-green-red order.
                buffer.put(offset + x * 3, (byte)Color.blue(color));
                buffer.put(offset + x * 3 + 1, (byte)Color.green(color));
                buffer.put(offset + x * 3 + 2, (byte)Color.red(color));
            }

            if (padding > 0) {
                int end = offset + width * 3 + padding;
                for (int i = offset + width * 3; i < end; i++) buffer.put(i, (byte)255);
            }
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(buffer.array());
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
