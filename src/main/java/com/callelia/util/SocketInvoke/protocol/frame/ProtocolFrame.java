/*
 * Base for all frames: holds the wire bytes in raw, which subclasses either parse or fill, and
 * exposes them unchanged.
 */
package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.Constant;

import java.util.Arrays;

public class ProtocolFrame {
	protected byte[] raw;

	public ProtocolFrame(byte[] bytes) {
		raw = bytes;
	}

	protected byte[] getAccessCode() {
		if (raw == null) {
			return null;
		} else {
			return Arrays.copyOfRange(raw, 0, Constant.AccessCodeLength);
		}
	}
	

	public byte[] toByteArray() {
		// Returns the internal array itself, so changes made by the caller alter the frame.
		return raw;
	}
}
