/*
 * Checks that value types the library has no built-in form for can still travel. Point goes
 * through its own toByteArray method and its byte[] constructor. UUID goes through the static
 * uuidToBytes and uuidFromBytes methods, registered once for BYTE_ARRAY serialization and once for
 * deserialization. Geometry's implementation transforms each value, so a correct result shows that
 * it went to the host and came back.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertEquals;

import com.callelia.util.SocketInvoke.protocol.type.SerializeType;
import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class ValueTypeTest extends HostTestBase {

	/** Travels as it is, through toByteArray() and the byte[] constructor. */
	public static class Point {
		final int x;
		final int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Reads the two ints written by toByteArray at offsets 0 and 4, in ByteBuffer's default
		 * big-endian order; for example, Point(3, -8) is written as 00 00 00 03 FF FF FF F8.
		 */
		public Point(byte[] data) {
			this(ByteBuffer.wrap(data).getInt(0), ByteBuffer.wrap(data).getInt(4));
		}

		public byte[] toByteArray() {
			return ByteBuffer.allocate(8).putInt(x).putInt(y).array();
		}
	}

	public interface Geometry {
		@SocketInvokeMethodVersion(1)
		Point mirror(Point point);

		@SocketInvokeMethodVersion(1)
		UUID swap(UUID id);
	}

	public static class GeometryImpl implements Geometry {
		@Override
		public Point mirror(Point point) {
			return new Point(point.y, point.x);
		}

		@Override
		public UUID swap(UUID id) {
			return new UUID(id.getLeastSignificantBits(), id.getMostSignificantBits());
		}
	}

	public static byte[] uuidToBytes(UUID id) {
		// The most significant half comes first, and uuidFromBytes reads the two halves back in
		// the same order.
		return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
	}

	public static UUID uuidFromBytes(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		return new UUID(buffer.getLong(), buffer.getLong());
	}

	@BeforeClass
	public static void register() throws Exception {
		HostInvokeProcessor.registerImplementation(Geometry.class, GeometryImpl.class);
		// Registered in both directions, since a UUID travels as an argument and comes back as a
		// result.
		SerializeUtil.setSerializeMethodForClass(UUID.class, SerializeType.BYTE_ARRAY,
				ValueTypeTest.class.getMethod("uuidToBytes", UUID.class));
		DeserializeUtil.setDeserializeMethodForClass(UUID.class, SerializeType.BYTE_ARRAY,
				ValueTypeTest.class.getMethod("uuidFromBytes", byte[].class));
	}

	@Test
	public void ownValueTypesTravel() {
		Geometry geometry = ProxyClient.proxy(Geometry.class);
		Point mirrored = geometry.mirror(new Point(3, -8));
		// mirror swaps the coordinates, so (3, -8) comes back as (-8, 3); likewise swap turns
		// UUID(1, 2) into UUID(2, 1).
		assertEquals(-8, mirrored.x);
		assertEquals(3, mirrored.y);
		assertEquals(new UUID(2, 1), geometry.swap(new UUID(1, 2)));
	}
}
