/*
 * Checks SocketClient against an echo server built on SocketServer. Frames of different sizes come
 * back intact and in the order they were sent. A closed client can connect again, and an empty
 * frame makes the round trip. receive also waits for a length header that arrives in two separate
 * writes.
 */
package com.callelia.util.SocketInvoke.transmit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callelia.util.SocketInvoke.HostTestBase;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

import org.junit.Test;

public class SocketClientTest {

	@Test
	public void exchangesFramesAndReconnectsAfterClose() throws Exception {
		int port = HostTestBase.freePort();
		final SocketServer server = new SocketServer(port, HostTestBase.LOOPBACK);
		Thread echo = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					SocketAccess access = server.accept();
					try {
						// Echoes frame after frame until the client closes, which shows up as an
						// IOException.
						while (true) {
							access.send(access.receive());
						}
					} catch (IOException closedByClient) {
						access.close();
					}
				} catch (IOException stopped) {
				}
			}
		});
		echo.start();
		try {
			SocketClient client = new SocketClient(HostTestBase.LOOPBACK.getHostAddress(), port);
			assertFalse(client.isConnected());
			client.connect();
			byte[] small = { 1, 2, 3 };
			byte[] large = new byte[50 * 1024];
			new Random(7).nextBytes(large);
			// Both frames are sent before either is read, so the replies must come back in the
			// same order.
			client.send(small);
			client.send(large);
			assertArrayEquals(small, client.receive());
			assertArrayEquals(large, client.receive());

			client.close();
			assertFalse(client.isConnected());
			client.connect();
			assertTrue(client.isConnected());
			client.send(small);
			assertArrayEquals(small, client.receive());

			// an empty frame comes back at once
			client.setTimeout(5000);
			client.send(new byte[0]);
			assertArrayEquals(new byte[0], client.receive());
			client.close();

			// a length header that arrives in two pieces
			Socket raw = new Socket(HostTestBase.LOOPBACK, port);
			// The four header bytes 0, 0, 0, 3 give a payload length of 3; sending them in two
			// writes with a pause checks that receive collects the whole header before reading the
			// payload.
			raw.getOutputStream().write(new byte[] { 0, 0 });
			Thread.sleep(200);
			raw.getOutputStream().write(new byte[] { 0, 3, 1, 2, 3 });
			// An anonymous subclass wraps the raw socket so that receive can be called on it
			// directly.
			assertArrayEquals(small, new SocketAccess(raw) {
			}.receive());
			raw.close();
		} finally {
			server.close();
			echo.join(5000);
		}
	}
}
