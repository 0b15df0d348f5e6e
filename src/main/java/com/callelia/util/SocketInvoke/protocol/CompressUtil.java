/*
 * Compresses and decompresses byte arrays either as a plain copy (NONE) or with Snappy. The
 * protocol form puts the one-byte method code in front of the payload. UncompressFromProtocol
 * reads that code back to choose the decoder.
 */
package com.callelia.util.SocketInvoke.protocol;

import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;

import java.util.Arrays;

import org.iq80.snappy.Snappy;

public class CompressUtil {

	public static enum CompressMethod {
		NONE(0x00), SNAPPY(0x01);

		private final byte code;

		private CompressMethod(int code) {
			// The code is stored as a single byte, so values above 127 are rejected when the enum
			// is initialised.
			if (code > Byte.MAX_VALUE) {
				throw new RuntimeException("Compress method value shouldn't larger than Byte max");
			} else {
				this.code = (byte) code;
			}
		}

		public byte toByte() {
			return code;
		}

		/**
		 * An unknown code raises ProtocolFrameException, so a corrupt header fails as a framing
		 * error.
		 */
		public static CompressMethod fromByte(byte code) {
			for (CompressMethod type : CompressMethod.values()) {
				if (type.toByte() == code) {
					return type;
				}
			}

			// unknown
			throw new ProtocolFrameException("Unknown compress method code " + code);
		}
	}

	public static byte[] Compress(CompressMethod method, byte[] data) {
		if (data == null) {
			throw new NullPointerException();
		}
		byte[] result = null;
		switch (method) {
		case NONE:
			// NONE still copies, so the caller always gets an array separate from the input.
			result = data.clone();
			break;
		case SNAPPY:
			result = Snappy.compress(data);
			break;
		}
		return result;
	}

	public static byte[] Uncompress(CompressMethod method, byte[] data) {
		return Uncompress(method, data, 0, data.length);
	}

	public static byte[] Uncompress(CompressMethod method, byte[] data, int ofs, int size) {
		if (data == null) {
			throw new NullPointerException();
		}
		byte[] result = null;
		switch (method) {
		case NONE:
			result = Arrays.copyOfRange(data, ofs, ofs + size);
			break;
		case SNAPPY:
			result = Snappy.uncompress(data, ofs, size);
			break;
		}
		return result;
	}

	public static byte[] CompressForProtocol(CompressMethod method, byte[] data) {
		byte[] compressed = Compress(method, data);
		// For example, a SNAPPY payload becomes {0x01, compressed bytes...}; with NONE the header
		// is 0x00.
		byte[] buffer = new byte[compressed.length + Constant.CompressMethodLength];
		buffer[0] = method.toByte();
		System.arraycopy(compressed, 0, buffer, Constant.CompressMethodLength, compressed.length);
		return buffer;
	}

	public static byte[] UncompressFromProtocol(byte[] data) {
		// The input must hold at least the header byte; the rest from offset 1 is decoded.
		return Uncompress(CompressMethod.fromByte(data[0]), data, Constant.CompressMethodLength,
				data.length - Constant.CompressMethodLength);
	}

	public static CompressMethod GetCompressMethodFromProtocol(byte[] data) {
		return CompressMethod.fromByte(data[0]);
	}
}
