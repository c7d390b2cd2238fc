/*
 * Stand-in for the System V shared-memory service: answers one request of nine bytes, an opcode
 * and two ints, with one int. Opcode 0 is shmget(key, size) and answers the id or -1; opcode 1 is
 * shmctl(id, IPC_RMID) and answers 0 or -1. Memory itself cannot be handed to another process
 * here, so there is no attach request.
 */
package com.caltania.sysvshm;

import com.caltania.xconnector.ConnectedClient;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SysVSHMRequestHandler implements ConnectedClient.RequestHandler {
    @Override
    public boolean handleRequest(ConnectedClient client) throws IOException {
        SysVSharedMemory store = (SysVSharedMemory) client.getTag();
        if (store == null) return false;
        ByteBuffer request = client.read(9);
        byte opcode = request.get();
        int first = request.getInt();
        int second = request.getInt();
        int reply;
        if (opcode == 0) reply = store.get(first, second);
        else if (opcode == 1) reply = store.delete(first) ? 0 : -1;
        else return false;
        client.outputStream.writeInt(reply);
        client.outputStream.flush();
        return true;
    }
}
