/*
 * Stand-in for the connector of the in-app X11 display server: one client connected to a Unix
 * socket, with its reader, its XOutputStream and the state its connection handler keeps (tag).
 */
package com.caltania.xconnector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConnectedClient {
    public final XOutputStream outputStream;
    private final DataInputStream in;
    private final ByteOrder byteOrder;
    private volatile Object tag;

    ConnectedClient(InputStream in, OutputStream out, ByteOrder byteOrder) {
        this.in = new DataInputStream(in);
        this.byteOrder = byteOrder;
        outputStream = new XOutputStream(out, byteOrder);
    }

    /** Reads exactly length bytes in the client's byte order; EOFException when the client left. */
    public ByteBuffer read(int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return ByteBuffer.wrap(data).order(byteOrder);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public interface ConnectionHandler {
        void handleNewConnection(ConnectedClient client);

        void handleConnectionShutdown(ConnectedClient client);
    }

    public interface RequestHandler {
        /** Reads and answers one request; false closes the connection. */
        boolean handleRequest(ConnectedClient client) throws IOException;
    }
}
