/*
 * Checks how the host matches calls from clients whose view of Versioned differs from the one it
 * serves. A renamed method is found through its alias, and parameters are matched by their
 * @Flexible names rather than their position. Missing @OptionalParam parameters arrive as null,
 * and values marked for STRING serialization travel as text. A client whose method version is
 * higher than the host's is refused. Each nested class holds one client's view of the interface,
 * and only Current.Versioned is registered, with VersionedImpl.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callelia.util.SocketInvoke.ProxyClient.HostInvokeException;
import com.callelia.util.SocketInvoke.protocol.type.Alias;
import com.callelia.util.SocketInvoke.protocol.type.Flexible;
import com.callelia.util.SocketInvoke.protocol.type.OptionalParam;
import com.callelia.util.SocketInvoke.protocol.type.SerializeType;
import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.math.BigInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One interface, Versioned, as a host of version 2 serves it and as older and newer clients see
 * it.
 */
public class VersionTest extends HostTestBase {

	public static class Current {
		public interface Versioned {
			/**
			 * Served as Versioned.rename; version-1 clients that still ask for Versioned.oldName
			 * reach it through the alias.
			 */
			@SocketInvokeMethodVersion(2)
			@Flexible(value = "Versioned.rename", alias = @Alias(version = 1, value = "Versioned.oldName"))
			String rename(@Flexible("word") String word);

			/**
			 * b is optional, so a client that sends only a is served with b set to null.
			 */
			@SocketInvokeMethodVersion(2)
			String join(@Flexible("a") String a, @OptionalParam @Flexible("b") String b);

			@SocketInvokeMethodVersion(2)
			String greet(@OptionalParam @Flexible("name") String name);

			@SocketInvokeMethodVersion(2)
			String pair(@Flexible("first") String first, @Flexible("second") String second);

			/**
			 * Both the argument and the result travel as text, and on the host that text has to
			 * parse as a BigInteger.
			 */
			@SocketInvokeMethodVersion(2)
			@Flexible(serialize = SerializeType.STRING)
			BigInteger square(@Flexible(serialize = SerializeType.STRING) BigInteger x);
		}
	}

	public static class Old {
		/**
		 * The version-1 view: it calls the renamed method by its old name and leaves out the
		 * optional parameters of join and greet.
		 */
		public interface Versioned {
			@SocketInvokeMethodVersion(1)
			@Flexible("Versioned.oldName")
			String oldName(@Flexible("word") String word);

			@SocketInvokeMethodVersion(1)
			String join(@Flexible("a") String a);

			@SocketInvokeMethodVersion(1)
			String greet();
		}
	}

	public static class Textual {
		/**
		 * Sends a String where the host takes a BigInteger; since both travel as text, the host
		 * tries to parse "ten" and fails with NumberFormatException.
		 */
		public interface Versioned {
			@SocketInvokeMethodVersion(2)
			@Flexible(serialize = SerializeType.STRING)
			String square(@Flexible(serialize = SerializeType.STRING) String x) throws HostInvokeException;
		}
	}

	public static class Reordered {
		/**
		 * Declares the parameters in swapped order; because they are matched by name, pair("two",
		 * "one") reaches the host as first = one and second = two.
		 */
		public interface Versioned {
			@SocketInvokeMethodVersion(2)
			String pair(@Flexible("second") String second, @Flexible("first") String first);
		}
	}

	public static class Newer {
		public interface Versioned {
			/**
			 * Method version 3 is higher than the host's version 2, so the host reports that it
			 * has no implementation.
			 */
			@SocketInvokeMethodVersion(3)
			String pair(@Flexible("first") String first, @Flexible("second") String second);
		}
	}

	public static class VersionedImpl implements Current.Versioned {
		@Override
		public String rename(String word) {
			return "renamed " + word;
		}

		@Override
		public String join(String a, String b) {
			return a + "|" + b;
		}

		@Override
		public String greet(String name) {
			return "hello " + name;
		}

		@Override
		public String pair(String first, String second) {
			return first + " then " + second;
		}

		@Override
		public BigInteger square(BigInteger x) {
			return x.multiply(x);
		}
	}

	@BeforeClass
	public static void register() {
		HostInvokeProcessor.registerImplementation(Current.Versioned.class, VersionedImpl.class);
	}

	@Test
	public void olderClientReachesRenamedMethodByItsAlias() {
		assertEquals("renamed x", ProxyClient.proxy(Old.Versioned.class).oldName("x"));
		assertEquals("renamed y", ProxyClient.proxy(Current.Versioned.class).rename("y"));
	}

	@Test
	public void methodWithStringSerializeReturnsItsValue() {
		BigInteger big = new BigInteger("123456789012345678901234567890");
		// The square, about 1.5 × 10^58, is far outside the range of long, so this checks that the
		// full value survives the text form in both directions.
		assertEquals(big.multiply(big), ProxyClient.proxy(Current.Versioned.class).square(big));
		try {
			ProxyClient.proxy(Textual.Versioned.class).square("ten");
			fail("text that is no number reached the implementation");
		} catch (HostInvokeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("NumberFormatException"));
		}
	}

	@Test
	public void optionalParameterMissingFromOlderClientArrivesAsNull() {
		// Old join sends only a, so b arrives as null and the result is "a|null"; Old greet sends
		// no name at all.
		assertEquals("a|null", ProxyClient.proxy(Old.Versioned.class).join("a"));
		assertEquals("a|b", ProxyClient.proxy(Current.Versioned.class).join("a", "b"));
		assertEquals("hello null", ProxyClient.proxy(Old.Versioned.class).greet());
	}

	@Test
	public void parametersAreMatchedByName() {
		assertEquals("one then two", ProxyClient.proxy(Reordered.Versioned.class).pair("two", "one"));
	}

	@Test
	public void newerClientIsRefused() {
		try {
			ProxyClient.proxy(Newer.Versioned.class).pair("one", "two");
			fail("a client newer than the host was served");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("No implementation found on host"));
		}
	}
}
