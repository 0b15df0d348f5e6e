/*
 * Writes byte arrays as length-prefixed groups and splits such a stream back into arrays. Each
 * array is preceded by its length as a 4-byte big-endian int. Null and empty arrays are both
 * written with length 0, and both parse back as null.
 */
package com.callelia.util.SocketInvoke.protocol;

import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class ByteArrayGrouper extends ByteArrayOutputStream {

	@Override
	public void write(byte[] b) throws IOException {
		// For example, {7, 8} is written as {0, 0, 0, 2, 7, 8}.
		ByteBuffer intConv = ByteBuffer.allocate(Integer.BYTES);
		intConv.putInt(b == null ? 0 : b.length);
		intConv.flip();
		super.write(intConv.array());
		if (b != null) {
			super.write(b);
		}

	}

	public static byte[][] parse(byte[] data) {
		int offset = 0;
		ArrayList<byte[]> buffer = new ArrayList<>();
		ByteBuffer intConv = ByteBuffer.allocate(Integer.BYTES);
		while (offset < data.length) {
			intConv.clear();
			// Fewer than four bytes left cannot hold a length, so the frame is rejected instead of
			// reading past the end.
			if (data.length - offset < intConv.capacity()) {
				throw new ProtocolFrameException("Truncated length prefix at offset " + offset);
			}
			intConv.put(data, offset, intConv.capacity());
			offset += intConv.capacity();
			intConv.flip();
			int size = intConv.getInt();
			// The length is checked against the bytes that remain after the prefix, so a corrupt
			// size cannot cause an oversized copy.
			if (size < 0 || size > data.length - offset) {
				throw new ProtocolFrameException("Invalid group length " + size + " at offset " + offset);
			}
			if (size == 0) {
				buffer.add(null);
				continue;
			} else {
				buffer.add(Arrays.copyOfRange(data, offset, offset + size));
				offset += size;
			}

		}

		return buffer.toArray(new byte[0][]);
	}
}
