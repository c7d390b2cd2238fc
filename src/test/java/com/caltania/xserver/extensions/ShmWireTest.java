/*
 * Writes a QueryVersion reply and then a CompletionEvent through ShmWire into an XOutputStream,
 * once in each byte order. It compares the bytes, so every multi-byte field must swap with the
 * client's order while single bytes stay in place.
 */
package com.caltania.xserver.extensions;

import static org.junit.Assert.assertArrayEquals;

import com.caltania.xconnector.XOutputStream;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ShmWireTest {
    @Test
    public void repliesFollowTheClientByteOrder() throws IOException {
        byte[] little = reply(ByteOrder.LITTLE_ENDIAN);
        byte[] big = reply(ByteOrder.BIG_ENDIAN);

        // QueryVersion: reply 1, sequence 0x1234, version 1.1, pixmap format 2 at byte 16.
        assertArrayEquals(new byte[] {1, 0, 0x34, 0x12, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 2},
                Arrays.copyOf(little, 17));
        // In big-endian order, the sequence reads 0x12 0x34 and each 16-bit version half has its 1
        // in the second byte.
        assertArrayEquals(new byte[] {1, 0, 0x12, 0x34, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 2},
                Arrays.copyOf(big, 17));
        // CompletionEvent right after the 32-byte reply: drawable, minor 3, mode, serial, idle.
        assertArrayEquals(new byte[] {90, 0, 0x34, 0x12, 0x44, 0x33, 0x22, 0x11, 3, 0, 7, 0,
                0x0d, (byte) 0xf0, (byte) 0xad, (byte) 0xde, 5, 0, 0, 0}, Arrays.copyOfRange(little, 32, 52));
        assertArrayEquals(new byte[] {90, 0, 0x12, 0x34, 0x11, 0x22, 0x33, 0x44, 0, 3, 7, 0,
                (byte) 0xde, (byte) 0xad, (byte) 0xf0, 0x0d, 0, 0, 0, 5}, Arrays.copyOfRange(big, 32, 52));
        // The last 12 bytes of the 32-byte event are zero padding.
        assertArrayEquals(new byte[12], Arrays.copyOfRange(big, 52, 64));
    }

    private static byte[] reply(ByteOrder order) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XOutputStream stream = new XOutputStream(bytes, order);
        ShmWire.version(stream, (short) 0x1234);
        // The byte 90 becomes the event's first byte, and 7 lands at byte 10, right after the
        // 16-bit minor 3.
        ShmWire.completion(stream, (short) 0x1234, (byte) 90, (byte) 7, 0x11223344, 0xdeadf00d, 5);
        stream.flush();
        byte[] result = bytes.toByteArray();
        // Exactly 64 bytes are expected: the 32-byte reply followed by the 32-byte event.
        if (result.length != 64) throw new AssertionError("length " + result.length);
        return result;
    }
}
