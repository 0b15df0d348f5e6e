package com.callelia.util.SocketInvoke.protocol;

import java.util.Arrays;

/**
 * Keys a map by the content of a byte array: two wrappers of the same bytes are equal and hash
 * alike.
 */
public class ByteArrayWrapper {

	private final byte[] data;

	public ByteArrayWrapper(byte[] data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArrayWrapper && Arrays.equals(data, ((ByteArrayWrapper) obj).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
