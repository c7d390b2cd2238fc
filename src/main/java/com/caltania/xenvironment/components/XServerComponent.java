/*
 * Listens for X clients on the display socket under the root file system (tmp/.X11-unix/X<n>, the
 * place DISPLAY=:<n> makes Xlib look for) and hands every connection to the given handlers. The
 * handlers belong to the X server; the component only owns the listening socket, so stop() closes
 * it and the component can be started again.
 */
package com.caltania.xenvironment.components;

import com.caltania.xconnector.ConnectedClient;
import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xconnector.XConnectorEpoll;
import com.caltania.xenvironment.EnvironmentComponent;

public class XServerComponent extends EnvironmentComponent {
    public final UnixSocketConfig socketConfig;
    private final ConnectedClient.ConnectionHandler connectionHandler;
    private final ConnectedClient.RequestHandler requestHandler;
    private XConnectorEpoll connector;

    public XServerComponent(UnixSocketConfig socketConfig, ConnectedClient.ConnectionHandler connectionHandler,
                            ConnectedClient.RequestHandler requestHandler) {
        this.socketConfig = socketConfig;
        this.connectionHandler = connectionHandler;
        this.requestHandler = requestHandler;
    }

    @Override
    public synchronized void start() {
        if (connector != null) return;
        connector = new XConnectorEpoll(socketConfig, connectionHandler, requestHandler);
        connector.start();
    }

    @Override
    public synchronized void stop() {
        if (connector == null) return;
        connector.destroy();
        connector = null;
    }
}
