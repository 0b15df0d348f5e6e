package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.SecurityUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TokenRetrieveFrame extends ProtocolFrame {

	public final static int MIN_SIZE = 26;
	public final static int MAX_SIZE = 32789;

	private byte[] verifyCode = null;
	private int version = 0;
	private byte[] encryptedVerifyCode = null;// encrypted by RSA
	private byte[] currentToken = null;
	
	public TokenRetrieveFrame(byte[] bytes) {
		super(bytes);
		int offset = 0;
		if (raw.length >= (offset += 8)) {
			byte[] acode = getAccessCode();

			if ((acode == null) || (acode.length != 8)) {
				throw new ProtocolFrameException("Bad verify code");
			}

			if (((acode[0] & 0x0ff) >>> 7) != 1) {
				throw new ProtocolFrameException("first bit of verifyCode have to be 1");
			}
			verifyCode = acode;
		}

		if (raw.length >= (offset += 4)) {
			ByteBuffer buffer = ByteBuffer.allocate(4).put(raw, offset - 4, 4);
			buffer.flip();
			version = buffer.getInt();
		}

		if (raw.length >= (offset += 2)) {
			ByteBuffer buffer = ByteBuffer.allocate(2).put(raw, offset - 2, 2);
			buffer.flip();
			short EV = buffer.getShort();

			if (EV <= 0) {
				throw new ProtocolFrameException("bad encrypte access code length");
			}

			if (EV > 0) {
				if (raw.length >= (offset += EV)) {
					encryptedVerifyCode = Arrays.copyOfRange(raw, offset - EV, offset);
					if ((raw.length > offset) && (raw.length == offset + 8)) {
						// include current token
						byte[] optional = Arrays.copyOfRange(raw, offset, raw.length);
						if (((optional[0] & 0x0ff) >>> 7) != 0) {
							throw new ProtocolFrameException("bad current token from client");
						}
						currentToken = optional;
					}
				}

			}

		}
	}

	public TokenRetrieveFrame(byte[] verifyCode, byte[] currentToken, String clientAlias) {
		super(null);
		if (verifyCode == null) {
			throw new ProtocolFrameException("verifyCode can't be null");
		}

		this.verifyCode = verifyCode;
		version = 1;
		byte[] evc = SecurityUtil.encryptWithPublicKey(this.verifyCode, clientAlias);
		short ev = (short) evc.length;

		byte[] buffer = new byte[8 + 4 + 2 + ev + ((currentToken == null) ? 0 : 8)];
		int offset = 0;
		System.arraycopy(this.verifyCode, 0, buffer, offset, 8);
		offset += 8;

		ByteBuffer byteBuffer = ByteBuffer.allocate(4).putInt(version);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, 4);
		offset += 4;

		byteBuffer = ByteBuffer.allocate(2).putShort(ev);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, 2);
		offset += 2;

		System.arraycopy(evc, 0, buffer, offset, ev);
		offset += ev;
		if (currentToken != null) {
			System.arraycopy(currentToken, 0, buffer, offset, 8);
		}

		raw = buffer;
	}

	public static int getVersion(byte[] input, int offset, int length)
			throws NullPointerException {
		length = Math.min(length, input.length - offset);
		if (length < 8 + 4) {
			throw new NullPointerException();
		}

		int verionIndex = offset + 8;
		ByteBuffer buffer = ByteBuffer.allocate(4).put(input, verionIndex, 4);
		buffer.flip();
		int version = buffer.getInt();
		return version;
	}

	public static short getEVLength(byte[] input, int offset, int length) {
		length = Math.min(length, input.length - offset);
		if (length < 8 + 4 + 2) {
			throw new NullPointerException();
		}

		int index = offset + 8 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(2).put(input, index, 2);
		buffer.flip();
		short version = buffer.getShort();
		return version;
	}

	

	public int getVersion() {
		return version;
	}

	public byte[] getEncryptedVerifyCode() {
		return encryptedVerifyCode == null ? null : encryptedVerifyCode.clone();
	}

	public byte[] getVerifyCode() {
		return verifyCode == null ? null : verifyCode.clone();
	}

	public byte[] getCurrentToken() {
		return currentToken == null ? null : currentToken.clone();
	}
}
