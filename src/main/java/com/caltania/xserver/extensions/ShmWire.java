/*
 * Writes the fixed-size reply and event records of a shared-memory extension and exposes a region
 * of a shared segment as an image buffer.
 */
package com.caltania.xserver.extensions;

import com.caltania.xconnector.XOutputStream;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ShmWire {
    public static void version(XOutputStream stream, short sequence) {
        // The fields add up to one 32-byte reply: 8 header bytes, four shorts, one byte and 15
        // bytes of padding.
        stream.writeByte((byte) 1);
        stream.writeByte((byte) 0);
        stream.writeShort(sequence);
        stream.writeInt(0);
        stream.writeShort((short) 1);
        stream.writeShort((short) 1);
        stream.writeShort((short) 0);
        stream.writeShort((short) 0);
        stream.writeByte((byte) 2);
        stream.writePad(15);
    }

    public static void completion(XOutputStream stream, short sequence, byte event, byte mode, int drawable, int serial, int idle) {
        // This record is also 32 bytes: 8 header bytes, a short, two bytes, two ints and 12 bytes
        // of padding.
        stream.writeByte(event);
        stream.writeByte((byte) 0);
        stream.writeShort(sequence);
        stream.writeInt(drawable);
        stream.writeShort((short) 3);
        stream.writeByte(mode);
        stream.writeByte((byte) 0);
        stream.writeInt(serial);
        stream.writeInt(idle);
        stream.writePad(12);
    }

    public static ByteBuffer image(ByteBuffer segment, long offset, int width, int height, int depth, int format) {
        if (segment == null || format != 2 || (depth != 24 && depth != 32)
                || width < 1 || height < 1 || width > Short.MAX_VALUE || height > Short.MAX_VALUE
                || offset < 0) return null;
        // Every pixel takes four bytes, so 640 by 480 needs 1,228,800 bytes; the product is a long
        // because 32767 squared times 4 is beyond the int range.
        long length = (long) width * height * 4L;
        // The check is written as a subtraction so offset plus length cannot overflow, and passing
        // it also keeps both int casts below in range.
        if (offset > segment.limit() || length > segment.limit() - offset) return null;
        // The view shares the segment's memory without moving the segment's own position or limit.
        ByteBuffer result = segment.duplicate().order(segment.order());
        ((Buffer) result).position((int) offset);
        ((Buffer) result).limit((int) (offset + length));
        return result.slice().order(segment.order());
    }
}
