/*
 * Stand-in for the connector of the in-app X11 display server, which accepts clients on a Unix
 * socket with an epoll loop. Here a plain AF_UNIX listener accepts them and serves each on its own
 * thread: the connection handler hears of every client that comes and goes, and the request handler
 * answers its requests one by one, in the machine's byte order.
 */
package com.caltania.xconnector;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XConnectorEpoll {
    private final UnixSocketConfig socketConfig;
    private final ConnectedClient.ConnectionHandler connectionHandler;
    private final ConnectedClient.RequestHandler requestHandler;
    private final Set<SocketChannel> clients = ConcurrentHashMap.newKeySet();
    private ServerSocketChannel server;

    public XConnectorEpoll(UnixSocketConfig socketConfig, ConnectedClient.ConnectionHandler connectionHandler,
                           ConnectedClient.RequestHandler requestHandler) {
        this.socketConfig = socketConfig;
        this.connectionHandler = connectionHandler;
        this.requestHandler = requestHandler;
    }

    public synchronized void start() {
        if (server != null) return;
        File socket = new File(socketConfig.path);
        File parent = socket.getParentFile();
        if (parent != null) parent.mkdirs();
        socket.delete();
        try {
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(socket.getPath()));
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("Cannot listen on " + socket, e);
        }
        ServerSocketChannel listening = server;
        Thread acceptor = new Thread(() -> accept(listening), "XConnector " + socket.getName());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(ServerSocketChannel listening) {
        while (listening.isOpen()) {
            SocketChannel channel;
            try {
                channel = listening.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(channel);
            Thread worker = new Thread(() -> serve(channel), "XConnector client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(SocketChannel channel) {
        ConnectedClient client = new ConnectedClient(Channels.newInputStream(channel),
                Channels.newOutputStream(channel), ByteOrder.nativeOrder());
        connectionHandler.handleNewConnection(client);
        try {
            while (requestHandler.handleRequest(client)) {
                // One request per call, until the handler or the client ends the connection.
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            connectionHandler.handleConnectionShutdown(client);
            clients.remove(channel);
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized void destroy() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (SocketChannel channel : clients) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        new File(socketConfig.path).delete();
    }
}
