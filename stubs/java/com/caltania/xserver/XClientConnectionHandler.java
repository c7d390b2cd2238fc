/*
 * Stand-in for the in-app X11 display server's handling of the X clients that connect to its
 * socket (tmp/.X11-unix/X0). It tags each client that connects with the server and clears the tag
 * when the client leaves.
 */
package com.caltania.xserver;

import com.caltania.xconnector.ConnectedClient;

public class XClientConnectionHandler implements ConnectedClient.ConnectionHandler {
    private final XServer xServer;

    public XClientConnectionHandler(XServer xServer) {
        this.xServer = xServer;
    }

    @Override
    public void handleNewConnection(ConnectedClient client) {
        client.setTag(xServer);
    }

    @Override
    public void handleConnectionShutdown(ConnectedClient client) {
        client.setTag(null);
    }
}
