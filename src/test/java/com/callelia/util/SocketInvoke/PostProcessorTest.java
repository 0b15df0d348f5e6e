/*
 * Checks that a post-processor registered for a method runs once after a successful remote call
 * and receives that call's arguments. It must not run when the call fails because the host has no
 * implementation, even though a processor is registered for that method as well.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PostProcessorTest extends HostTestBase {

	public interface Ledger {
		@SocketInvokeMethodVersion(1)
		int record(String entry, int amount);
	}

	/**
	 * Has the same signature as Ledger.record but is never registered, so calls through it fail on
	 * the host.
	 */
	public interface UnservedLedger {
		@SocketInvokeMethodVersion(1)
		int record(String entry, int amount);
	}

	public static class LedgerImpl implements Ledger {
		@Override
		public int record(String entry, int amount) {
			return amount * 2;
		}
	}

	/**
	 * Serves as the post-processor: its record method has the same name and parameters as the
	 * registered methods, and it queues each argument pair it receives.
	 */
	public static class Recorder {
		/**
		 * A blocking queue lets the test wait with a timeout for the processor instead of assuming
		 * that it ran before the reply arrived.
		 */
		final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

		public void record(String entry, int amount) {
			calls.add(new Object[] { entry, amount });
		}
	}

	@Test
	public void processorRunsAfterASuccessfulCallOnly() throws Exception {
		Recorder recorder = new Recorder();
		HostInvokeProcessor.registerImplementation(Ledger.class, LedgerImpl.class);
		HostInvokeProcessor.registerPostProcessorForMethod(recorder,
				Ledger.class.getMethod("record", String.class, int.class));
		HostInvokeProcessor.registerPostProcessorForMethod(recorder,
				UnservedLedger.class.getMethod("record", String.class, int.class));

		try {
			ProxyClient.proxy(UnservedLedger.class).record("lost", 1);
			fail("call without implementation succeeded");
		} catch (RuntimeException expected) {
		}
		assertEquals(10, ProxyClient.proxy(Ledger.class).record("coffee", 5));

		// The 10-second poll waits for the one expected call; the short second poll then checks
		// that the failed UnservedLedger call added nothing.
		assertArrayEquals(new Object[] { "coffee", 5 }, recorder.calls.poll(10, TimeUnit.SECONDS));
		assertNull(recorder.calls.poll(200, TimeUnit.MILLISECONDS));
	}
}
