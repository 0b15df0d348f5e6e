/*
 * Listens on a TCP port and returns each accepted connection as a SocketAccess with a 120-second
 * read timeout, so a silent client ends in a timeout and a closed connection.
 */
package com.callelia.util.SocketInvoke.transmit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class SocketServer {
    final ServerSocket socket;
    final int timeOutMilliseconds = 120 * 1000;

    public SocketServer(int port) throws IOException {
        socket = new ServerSocket(port);
    }

    public SocketServer(int port, InetAddress listenAddress) throws IOException {
        socket = new ServerSocket(port, 50, listenAddress);
    }

    public SocketAccess accept() throws IOException {
        // SocketAccess is abstract, so the empty anonymous subclass is what lets it be created
        // here.
        SocketAccess sa = new SocketAccess(socket.accept()) {
        };
        sa.setTimeout(timeOutMilliseconds);
        return sa;
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
