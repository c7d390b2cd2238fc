/*
 * Stand-in for the in-app X11 display server's handling of the X clients that connect to its
 * socket (tmp/.X11-unix/X0). It keeps the clients connected, each tagged with the server.
 */
package com.caltania.xserver;

import com.caltania.xconnector.ConnectedClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XClientConnectionHandler implements ConnectedClient.ConnectionHandler {
    private final XServer xServer;
    private final Set<ConnectedClient> clients = ConcurrentHashMap.newKeySet();

    public XClientConnectionHandler(XServer xServer) {
        this.xServer = xServer;
    }

    @Override
    public void handleNewConnection(ConnectedClient client) {
        client.setTag(xServer);
        clients.add(client);
    }

    @Override
    public void handleConnectionShutdown(ConnectedClient client) {
        clients.remove(client);
        client.setTag(null);
    }

    public int getClientCount() {
        return clients.size();
    }
}
