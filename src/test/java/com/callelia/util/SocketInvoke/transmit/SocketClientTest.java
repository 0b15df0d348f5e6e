package com.callelia.util.SocketInvoke.transmit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callelia.util.SocketInvoke.HostTestBase;

import java.io.IOException;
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
			client.close();
		} finally {
			server.close();
			echo.join(5000);
		}
	}
}
