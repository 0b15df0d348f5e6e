package com.callelia.util.SocketInvoke;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;

/**
 * Starts a host on a free loopback port before each test, points ProxyClient at it and stops it
 * after the test.
 */
public abstract class HostTestBase {

	public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	protected int port;

	@Before
	public void startHost() throws IOException {
		port = freePort();
		Host.getInstanceOnPort(port, LOOPBACK);
		ProxyClient.setConnection(LOOPBACK.getHostAddress(), port);
		ProxyClient.setKeepAlive(false);
	}

	@After
	public void stopHost() throws IOException {
		Host.shutdownOnPort(port, LOOPBACK);
	}

	/**
	 * Stops the host and waits until its port refuses connections: the accepting thread may hold
	 * the port for a moment after shutdownOnPort returns, and a probe may be reset meanwhile.
	 */
	protected void stopHostAndWait() throws Exception {
		Host.shutdownOnPort(port, LOOPBACK);
		for (int tries = 0; tries < 100; tries++) {
			try {
				new Socket(LOOPBACK, port).close();
			} catch (ConnectException stopped) {
				return;
			} catch (IOException closing) {
				// reset while the listening socket closes: try again
			}
			Thread.sleep(20);
		}
		fail("host still listening on " + port);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 50, LOOPBACK)) {
			return socket.getLocalPort();
		}
	}
}
