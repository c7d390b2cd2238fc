/*
 * Stand-in for the System V shared-memory service: gives each guest process that connects the
 * segment store its requests work on.
 */
package com.caltania.sysvshm;

import com.caltania.xconnector.ConnectedClient;

public class SysVSHMConnectionHandler implements ConnectedClient.ConnectionHandler {
    private final SysVSharedMemory sysVSharedMemory;

    public SysVSHMConnectionHandler(SysVSharedMemory sysVSharedMemory) {
        this.sysVSharedMemory = sysVSharedMemory;
    }

    @Override
    public void handleNewConnection(ConnectedClient client) {
        client.setTag(sysVSharedMemory);
    }

    @Override
    public void handleConnectionShutdown(ConnectedClient client) {
        client.setTag(null);
    }
}
