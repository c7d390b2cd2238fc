/*
 * Runs a SysV shared-memory service on a Unix socket and wires it into the X server. start()
 * creates one SysVSharedMemory that is shared by the connection handler and by the X server's
 * SHMSegmentManager. stop() tears the service down in the reverse order, and the component can be
 * started again after that.
 */
package com.caltania.xenvironment.components;

import com.caltania.sysvshm.SysVSHMConnectionHandler;
import com.caltania.sysvshm.SysVSHMRequestHandler;
import com.caltania.sysvshm.SysVSharedMemory;
import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xconnector.XConnectorEpoll;
import com.caltania.xenvironment.EnvironmentComponent;
import com.caltania.xserver.SHMSegmentManager;
import com.caltania.xserver.XServer;

public class SysVSharedMemoryComponent extends EnvironmentComponent {
    private XConnectorEpoll connector;
    private final XServer xServer;
    public final UnixSocketConfig socketConfig;
    private SysVSharedMemory sysVSharedMemory;

    public SysVSharedMemoryComponent(XServer xServer, UnixSocketConfig socketConfig) {
        this.xServer = xServer;
        this.socketConfig = socketConfig;
    }

    @Override
    public void start() {
        // A non-null connector means the component is already running, so repeated start() calls
        // create nothing new.
        if (connector != null) return;
        sysVSharedMemory = new SysVSharedMemory();
        connector = new XConnectorEpoll(socketConfig, new SysVSHMConnectionHandler(sysVSharedMemory), new SysVSHMRequestHandler());
        connector.start();
        // The manager wraps the same store the socket handler uses.
        xServer.setSHMSegmentManager(new SHMSegmentManager(sysVSharedMemory));
    }

    @Override
    public void stop() {
        if (connector != null) {
            // The connector is torn down before the segments are deleted below.
            connector.destroy();
            connector = null;
        }
        // The X server's manager is cleared together with the store, so the server does not keep a
        // manager built on emptied shared memory.
        if (sysVSharedMemory != null) {
            sysVSharedMemory.deleteAll();
            sysVSharedMemory = null;
            xServer.setSHMSegmentManager(null);
        }
    }
}
