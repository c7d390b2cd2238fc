/*
 * Stand-in for the connector of the in-app X11 display server: the buffered writer of one client's
 * replies and events, in the byte order the client asked for. flush sends what was written.
 */
package com.caltania.xconnector;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class XOutputStream {
    private final OutputStream out;
    private ByteBuffer buffer;

    public XOutputStream(OutputStream out, ByteOrder byteOrder) {
        this.out = out;
        buffer = ByteBuffer.allocate(64).order(byteOrder);
    }

    public void writeByte(byte value) {
        ensure(1).put(value);
    }

    public void writeShort(short value) {
        ensure(2).putShort(value);
    }

    public void writeInt(int value) {
        ensure(4).putInt(value);
    }

    /** Writes length zero bytes. */
    public void writePad(int length) {
        ensure(length).put(new byte[length]);
    }

    public void flush() throws IOException {
        out.write(buffer.array(), 0, buffer.position());
        out.flush();
        buffer.clear();
    }

    private ByteBuffer ensure(int length) {
        if (length < 0) throw new IllegalArgumentException("Negative length " + length);
        if (buffer.remaining() < length) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + length))
                    .order(buffer.order());
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
        return buffer;
    }
}
