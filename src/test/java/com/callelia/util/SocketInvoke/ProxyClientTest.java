/*
 * Tests ProxyClient end to end against the host that HostTestBase starts for each test. They cover
 * arguments and return values, one proxy serving several interfaces, concurrent calls, keep-alive
 * connections, public key checks, token renewal after a host restart, and how failures reach the
 * caller. CalcImpl is registered once for Calc and once for Echo before any test runs. Its
 * remembered value is static, so a recall sees what an earlier remember stored, whichever instance
 * the host uses for each call.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callelia.util.SocketInvoke.ProxyClient.HostInvokeException;
import com.callelia.util.SocketInvoke.protocol.VersionControl;
import com.callelia.util.SocketInvoke.protocol.type.Flexible;
import com.callelia.util.SocketInvoke.protocol.type.SerializeType;
import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyClientTest extends HostTestBase {

	public interface Calc {
		@SocketInvokeMethodVersion(1)
		int add(int a, int b);

		@SocketInvokeMethodVersion(1)
		String describe(byte b, short s, long l, float f, double d, boolean z, Integer boxed, String text);

		@SocketInvokeMethodVersion(1)
		byte[] reverse(byte[] data);

		@SocketInvokeMethodVersion(1)
		void remember(Long value);

		@SocketInvokeMethodVersion(1)
		Long recall();

		/**
		 * The counter travels as text; errorsReachTheCaller expects the host to fail on it with a
		 * message that names AtomicInteger.
		 */
		@SocketInvokeMethodVersion(1)
		int count(@Flexible(serialize = SerializeType.STRING) AtomicInteger counter) throws HostInvokeException;

		/**
		 * Dividing by zero on the host is expected to reach the caller as a HostInvokeException
		 * carrying the "/ by zero" message.
		 */
		@SocketInvokeMethodVersion(1)
		int divide(int a, int b) throws HostInvokeException;
	}

	/** Calc as a client sees it that sends text where the host takes a Long. */
	public static class Mistyped {
		public interface Calc {
			/**
			 * This single String parameter meets the host's remember(Long), and the test expects
			 * that to fail with BufferUnderflowException instead of arriving as null.
			 */
			@SocketInvokeMethodVersion(1)
			void remember(String value) throws HostInvokeException;
		}
	}

	public interface Echo {
		@SocketInvokeMethodVersion(1)
		String echo(String text);
	}

	/**
	 * Never registered, so a call fails with a message that starts with "No implementation found
	 * on host".
	 */
	public interface NotServed {
		@SocketInvokeMethodVersion(1)
		String nothing();
	}

	public static class CalcImpl implements Calc, Echo {
		/**
		 * Static and volatile, so a value stored by remember is seen by a later recall whatever
		 * instance or thread the host uses for each call.
		 */
		private static volatile Long remembered;

		@Override
		public int add(int a, int b) {
			return a + b;
		}

		@Override
		public String describe(byte b, short s, long l, float f, double d, boolean z, Integer boxed, String text) {
			return b + "," + s + "," + l + "," + f + "," + d + "," + z + "," + boxed + "," + text;
		}

		@Override
		public byte[] reverse(byte[] data) {
			byte[] reversed = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				reversed[i] = data[data.length - 1 - i];
			}
			return reversed;
		}

		@Override
		public void remember(Long value) {
			remembered = value;
		}

		@Override
		public Long recall() {
			return remembered;
		}

		@Override
		public int count(AtomicInteger counter) {
			return counter.get();
		}

		@Override
		public int divide(int a, int b) {
			return a / b;
		}

		@Override
		public String echo(String text) {
			return text;
		}
	}

	@BeforeClass
	public static void register() {
		// Registered once per interface, so calls through both Calc and Echo find CalcImpl.
		HostInvokeProcessor.registerImplementation(Calc.class, CalcImpl.class);
		HostInvokeProcessor.registerImplementation(Echo.class, CalcImpl.class);
	}

	@Test
	public void callCarriesArgumentsAndReturnValues() {
		Calc calc = ProxyClient.proxy(Calc.class);
		assertEquals(5, calc.add(2, 3));
		// Covers each primitive kind, a null boxed Integer and non-ASCII text; the expected string
		// joins the values with commas, so 1.5f prints as 1.5 and 5000000000 only fits because it
		// travels as a long.
		assertEquals("-7,300,5000000000,1.5,-2.25,true,null,grüß",
				calc.describe((byte) -7, (short) 300, 5000000000L, 1.5f, -2.25, true, null, "grüß"));

		// A 40 KiB array in which byte i is (i * 31 + i / 7) cut to a byte; for example, i = 8
		// gives 248 + 1 = 249, which is -7 as a byte.
		byte[] large = new byte[40 * 1024];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) (i * 31 + i / 7);
		}
		byte[] reversed = calc.reverse(large);
		for (int i = 0; i < large.length; i++) {
			assertEquals(large[i], reversed[large.length - 1 - i]);
		}

		calc.remember(42L);
		assertEquals(Long.valueOf(42), calc.recall());
		// null has to travel as null, and recall must return null rather than 0 or the earlier 42.
		calc.remember(null);
		assertNull(calc.recall());
	}

	@Test
	public void oneProxyServesSeveralInterfaces() {
		// The proxy implements both interfaces, so it casts to either one and calls through each
		// reach the host.
		Object proxy = ProxyClient.proxy(Calc.class, Echo.class);
		assertEquals(9, ((Calc) proxy).add(4, 5));
		assertEquals("both", ((Echo) proxy).echo("both"));
	}

	@Test
	public void severalThreadsCallAtOnce() throws Exception {
		final Calc calc = ProxyClient.proxy(Calc.class);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Integer>> results = new ArrayList<Future<Integer>>();
		// Twenty calls on four threads share one proxy, and each result is checked against its own
		// input, so a reply that went to the wrong call would fail the test.
		for (int i = 0; i < 20; i++) {
			final int n = i;
			results.add(pool.submit(() -> calc.add(n, 1000)));
		}
		for (int i = 0; i < 20; i++) {
			assertEquals(i + 1000, (int) results.get(i).get(60, TimeUnit.SECONDS));
		}
		pool.shutdown();
	}

	@Test
	public void keepAliveKeepsItsConnectionOpen() throws Exception {
		// The keep-alive setting takes effect when a proxy is created: kept holds its connection
		// open, while closing opens one for each call. HostTestBase turns keep-alive off before
		// each test.
		ProxyClient.setKeepAlive(true);
		Calc kept = ProxyClient.proxy(Calc.class);
		ProxyClient.setKeepAlive(false);
		Calc closing = ProxyClient.proxy(Calc.class);
		assertEquals(3, kept.add(1, 2));
		assertEquals(3, closing.add(1, 2));

		// a stopped host no longer accepts, but the kept connection still carries calls
		stopHostAndWait();
		// kept opened its connection with the first add before the stop, so this call still
		// succeeds.
		assertEquals(7, kept.add(3, 4));
		try {
			closing.add(3, 4);
			fail("a new connection reached a stopped host");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void publicKeyMustMatchTheHostsPrivateKey() throws Exception {
		// The key stored under the default alias matches the host's private key and is passed
		// explicitly here, with keep-alive off.
		RSAPublicKey hostKey = VersionControl.getPublicKeyForAlias(VersionControl.defaultPublicKeyAlias);
		Calc matching = (Calc) ProxyClient.proxy(LOOPBACK.getHostAddress(), port, false, hostKey, Calc.class);
		assertEquals(11, matching.add(5, 6));

		// A freshly generated 2048-bit RSA key does not match the host's private key, so the first
		// call fails.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		RSAPublicKey otherKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
		Calc other = (Calc) ProxyClient.proxy(LOOPBACK.getHostAddress(), port, false, otherKey, Calc.class);
		try {
			other.add(5, 6);
			fail("a key that does not match the host's was accepted");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void tokenUnknownToARestartedHostIsRenewed() throws Exception {
		Calc calc = ProxyClient.proxy(Calc.class);
		assertEquals(2, calc.add(1, 1));
		// The restarted host does not know the token issued before the stop, so the proxy must
		// obtain a new one before the call can succeed.
		stopHostAndWait();
		Host.getInstanceOnPort(port, LOOPBACK);
		assertEquals(4, calc.add(2, 2));
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		try {
			ProxyClient.proxy(NotServed.class).nothing();
			fail("call without implementation succeeded");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("No implementation found on host"));
		}

		try {
			ProxyClient.proxy(Calc.class).count(new AtomicInteger(3));
			fail("host failure was not reported");
		} catch (HostInvokeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("AtomicInteger"));
		}

		try {
			ProxyClient.proxy(Calc.class).divide(1, 0);
			fail("a failure of the implementation was answered as a result");
		} catch (HostInvokeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("/ by zero"));
		}

		try {
			ProxyClient.proxy(Mistyped.Calc.class).remember("abc");
			fail("an argument the host could not read was taken as null");
		} catch (HostInvokeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("BufferUnderflowException"));
		}

		// The port was free a moment before and nothing listens on it now; the exact class check
		// requires a plain RuntimeException rather than a subclass such as HostInvokeException.
		ProxyClient.setConnection(LOOPBACK.getHostAddress(), freePort());
		try {
			ProxyClient.proxy(Echo.class).echo("anyone?");
			fail("call without a host succeeded");
		} catch (RuntimeException expected) {
			assertEquals(RuntimeException.class, expected.getClass());
		}
	}
}
