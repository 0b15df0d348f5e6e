/*
 * Checks that an error code sent by a server reaches the Client caller as a remote error. A
 * SocketServer loop on its own thread takes the host's place. It answers a token request with an
 * assigned token so that the client goes on to send its data request. It then answers that data
 * request with code 5. The test expects a ClientException that carries 5 and reports isLocalError
 * as false.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.callelia.util.SocketInvoke.protocol.SecurityUtil;
import com.callelia.util.SocketInvoke.protocol.VersionControl;
import com.callelia.util.SocketInvoke.protocol.frame.TokenAssignFrame;
import com.callelia.util.SocketInvoke.protocol.frame.TokenRetrieveFrame;
import com.callelia.util.SocketInvoke.transmit.SocketAccess;
import com.callelia.util.SocketInvoke.transmit.SocketServer;

import java.io.IOException;

import org.junit.Test;

public class ClientTest {

	/**
	 * A server that assigns tokens as a host does and answers every data request with error code
	 * 5.
	 */
	@Test
	public void errorCodeFromServerReachesCaller() throws Exception {
		int port = HostTestBase.freePort();
		final SocketServer server = new SocketServer(port, HostTestBase.LOOPBACK);
		Thread failing = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					SocketAccess access = server.accept();
					byte[] request = access.receive();
					// A first byte with the high bit clear is taken as a data request and answered
					// with error code 5; a set high bit means the bytes are parsed as a token
					// request.
					if ((request[0] & 0x80) == 0) {
						access.send(new byte[] { 5, 0 });
					} else {
						TokenRetrieveFrame retrieve = new TokenRetrieveFrame(request);
						// The encrypted part is the client's 8-byte verify code followed by a
						// fresh 24-byte 3DES key, encrypted for the current protocol version.
						byte[] codeAndKey = new byte[32];
						System.arraycopy(retrieve.getVerifyCode(), 0, codeAndKey, 0, 8);
						System.arraycopy(SecurityUtil.getRandom3DESKey(), 0, codeAndKey, 8, 24);
						access.send(new TokenAssignFrame(new byte[8], SecurityUtil.getSystemTime() + 60000,
								SecurityUtil.encryptWithPrivateKeyForVersion(codeAndKey, VersionControl.Version))
										.toByteArray());
					}
					access.close();
				} catch (IOException stopped) {
				}
			}
		});
		failing.start();
		try {
			new Client(HostTestBase.LOOPBACK.getHostAddress(), port, VersionControl.defaultPublicKeyAlias)
					.binaryExchange(new byte[] { 1, 2, 3 });
			fail("error code was not reported");
		} catch (Client.ClientException expected) {
			assertEquals(5, expected.getErrorCode());
			assertFalse(expected.isLocalError());
		} finally {
			// Closing the server ends the accept loop, and the join waits at most 5000 ms for the
			// thread to finish.
			server.close();
			failing.join(5000);
		}
	}
}
