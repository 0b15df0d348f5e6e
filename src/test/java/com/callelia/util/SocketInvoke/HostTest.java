/*
 * Checks that Host keeps one instance per port and address until it is shut down, and which
 * interface and implementation pairs registerImplementation refuses.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.net.Socket;

import org.junit.Test;

public class HostTest extends HostTestBase {

	public interface Versioned {
		@SocketInvokeMethodVersion(1)
		void run();
	}

	public interface Unversioned {
		void run();
	}

	/**
	 * Both implements both interfaces with a single run method, so an implementation mismatch
	 * cannot be why a registration below fails.
	 */
	public static class Both implements Versioned, Unversioned {
		@Override
		public void run() {
		}
	}

	@Test
	public void hostListensUntilShutdown() throws Exception {
		Host host = Host.getInstanceOnPort(port, LOOPBACK);
		// A second lookup on the same port and address returns the same instance, and a plain
		// socket connect shows that it listens.
		assertSame(host, Host.getInstanceOnPort(port, LOOPBACK));
		new Socket(LOOPBACK, port).close();

		stopHostAndWait();
		// After shutdown, the lookup starts a new host instead of returning the stopped one.
		assertNotSame(host, Host.getInstanceOnPort(port, LOOPBACK));
	}

	@Test
	public void registerImplementationRefusesWhatCannotBeServed() {
		HostInvokeProcessor.registerImplementation(Versioned.class, Both.class);
		try {
			HostInvokeProcessor.registerImplementation(Both.class, Both.class);
			fail("a class was taken as an interface");
		} catch (RuntimeException expected) {
		}
		try {
			HostInvokeProcessor.registerImplementation(Versioned.class, Object.class);
			fail("a class that does not implement the interface was taken");
		} catch (RuntimeException expected) {
		}
		// Unversioned.run carries no @SocketInvokeMethodVersion, so registration fails with
		// FlexibleMethodNotFoundException even though Both implements it.
		try {
			HostInvokeProcessor.registerImplementation(Unversioned.class, Both.class);
			fail("an interface without versioned methods was taken");
		} catch (HostInvokeProcessor.FlexibleMethodNotFoundException expected) {
		}
	}
}
