package com.callelia.util.SocketInvoke.transmit;

import java.io.IOException;
import java.net.Socket;

/**
 * Client end of SocketAccess: each connect() opens a new socket to host:port.
 */
public class SocketClient extends SocketAccess {
    final String host;
    final int port;
    final int timeOutMilliseconds = 120 * 1000;

    public SocketClient(String host, int port) throws IOException {
        super(null);
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket(host, port);
        setTimeout(timeOutMilliseconds);
    }
}
