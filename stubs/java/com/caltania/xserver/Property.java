/*
 * Stand-in for the in-app X11 display server: one window property as a client stored it with
 * ChangeProperty. name and type are atom ids; format is 8, 16 or 32, and 16- and 32-bit items are
 * kept in the server's byte order (little-endian).
 */
package com.caltania.xserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Property {
    public final int name;
    public final int type;
    public final byte format;
    private final byte[] data;

    public Property(int name, int type, int format, byte[] data) {
        if (format != 8 && format != 16 && format != 32)
            throw new IllegalArgumentException("Invalid property format " + format);
        this.name = name;
        this.type = type;
        this.format = (byte) format;
        this.data = data != null ? data.clone() : new byte[0];
    }

    /** The 32-bit item at index, or 0 when the property holds no such item. */
    int intAt(int index) {
        if (format != 32 || index < 0 || (index + 1) * 4 > data.length) return 0;
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(index * 4);
    }

    /** The NUL-separated strings of an 8-bit property. */
    String[] strings() {
        if (format != 8 || data.length == 0) return new String[0];
        int end = data[data.length - 1] == 0 ? data.length - 1 : data.length;
        return new String(data, 0, end, StandardCharsets.ISO_8859_1).split("\0", -1);
    }
}
