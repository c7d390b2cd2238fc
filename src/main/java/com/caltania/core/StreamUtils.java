/*
 * Reads an input stream to its end in 64 KB chunks, either into a given output stream or into a
 * new byte array. Neither method closes any stream.
 */
package com.caltania.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class StreamUtils {
    public static byte[] copyToByteArray(InputStream inStream) {
        // A null stream yields an empty array instead of an exception.
        if (inStream == null) return new byte[0];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(64 * 1024);
        // A read failure is reported as an unchecked exception rather than a partial array.
        if (!copy(inStream, outStream)) {
            throw new UncheckedIOException(new IOException("Failed to read the input stream to its end"));
        }
        return outStream.toByteArray();
    }

    public static boolean copy(InputStream inStream, OutputStream outStream) {
        try {
            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = inStream.read(buffer)) != -1) outStream.write(buffer, 0, bytesRead);
            outStream.flush();
            return true;
        } catch (IOException e) {
            // Some bytes may already have been written when false is returned.
            return false;
        }
    }
}
