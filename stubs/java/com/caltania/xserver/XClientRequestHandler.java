/*
 * Stand-in for the in-app X11 display server's request decoder. The stand-in speaks no X11
 * protocol, so it ends every client's connection before reading anything from it.
 */
package com.caltania.xserver;

import com.caltania.xconnector.ConnectedClient;

public class XClientRequestHandler implements ConnectedClient.RequestHandler {
    @Override
    public boolean handleRequest(ConnectedClient client) {
        return false;
    }
}
