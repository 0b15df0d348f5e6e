/*
 * Token retrieval frame: a verify code with its high bit set, an int version, a 2-byte length, the
 * RSA-encrypted verify code, and optionally the current token. The building constructor encrypts
 * the verify code with the public key for an alias and lays out these fields. The parsing
 * constructor reads them back in the same order. The static helpers read the version and length
 * fields straight from a receive buffer, so they can be used before the whole frame is parsed.
 */
package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.SecurityUtil;
import com.callelia.util.SocketInvoke.protocol.VersionControl;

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
		// As in TokenAssignFrame, offset advances before each check and marks the end of the
		// field; missing trailing fields keep their defaults.
		if (raw.length >= (offset += Constant.VerifyCodeLength)) {
			byte[] acode = getAccessCode();

			// The verify code comes through getAccessCode, so this check rejects a copy whose
			// length differs from VerifyCodeLength.
			if ((acode == null) || (acode.length != Constant.VerifyCodeLength)) {
				throw new ProtocolFrameException("Bad verify code");
			}

			if (((acode[0] & 0x0ff) >>> 7) != 1) {
				throw new ProtocolFrameException("first bit of verifyCode have to be 1");
			}
			verifyCode = acode;
		}

		if (raw.length >= (offset += Constant.VersionLength)) {
			ByteBuffer buffer = ByteBuffer.allocate(Constant.VersionLength).put(raw, offset - Constant.VersionLength,
					Constant.VersionLength);
			buffer.flip();
			version = buffer.getInt();
		}

		if (raw.length >= (offset += Constant.RSAEncryptShortMessageLengthLength)) {
			ByteBuffer buffer = ByteBuffer.allocate(Constant.RSAEncryptShortMessageLengthLength).put(raw,
					offset - Constant.RSAEncryptShortMessageLengthLength, Constant.RSAEncryptShortMessageLengthLength);
			buffer.flip();
			short EV = buffer.getShort();

			// A zero or negative length throws; the value is negative whenever the length field's
			// top bit is set.
			if (EV <= 0) {
				throw new ProtocolFrameException("bad encrypte access code length");
			}

			if (EV > 0) {
				// If raw ends before the declared ciphertext, no error is raised and
				// encryptedVerifyCode stays null.
				if (raw.length >= (offset += EV)) {
					encryptedVerifyCode = Arrays.copyOfRange(raw, offset - EV, offset);
					// The current token is taken only when exactly TokenLength bytes follow the
					// ciphertext; any other trailing count is left unread. Its high bit must be 0,
					// the same rule TokenAssignFrame applies to tokens.
					if ((raw.length > offset) && (raw.length == offset + Constant.TokenLength)) {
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
		// The version always comes from VersionControl, never from the caller.
		version = VersionControl.Version;
		byte[] evc = SecurityUtil.encryptWithPublicKey(this.verifyCode, clientAlias);
		// The ciphertext length is stored in the signed 2-byte length field.
		short ev = (short) evc.length;

		byte[] buffer = new byte[Constant.VerifyCodeLength + Constant.VersionLength
				+ Constant.RSAEncryptShortMessageLengthLength + ev + ((currentToken == null) ? 0 : Constant.TokenLength)];
		int offset = 0;
		System.arraycopy(this.verifyCode, 0, buffer, offset, Constant.VerifyCodeLength);
		offset += Constant.VerifyCodeLength;

		ByteBuffer byteBuffer = ByteBuffer.allocate(Constant.VersionLength).putInt(version);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, Constant.VersionLength);
		offset += Constant.VersionLength;

		byteBuffer = ByteBuffer.allocate(Constant.RSAEncryptShortMessageLengthLength).putShort(ev);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, Constant.RSAEncryptShortMessageLengthLength);
		offset += Constant.RSAEncryptShortMessageLengthLength;

		System.arraycopy(evc, 0, buffer, offset, ev);
		offset += ev;
		if (currentToken != null) {
			// When currentToken is given it must hold at least TokenLength bytes.
			System.arraycopy(currentToken, 0, buffer, offset, Constant.TokenLength);
		}

		raw = buffer;
	}

	/**
	 * Reads the int that follows the verify code, after clamping length to the bytes left in
	 * input. Fewer than VerifyCodeLength + VersionLength usable bytes is signalled with
	 * NullPointerException. Example: offset 0 and length 3 on a 100-byte array still throw,
	 * because only 3 bytes count.
	 */
	public static int getVersion(byte[] input, int offset, int length)
			throws NullPointerException {
		length = Math.min(length, input.length - offset);
		if (length < Constant.VerifyCodeLength + Constant.VersionLength) {
			throw new NullPointerException();
		}

		int versionIndex = offset + Constant.VerifyCodeLength;
		ByteBuffer buffer = ByteBuffer.allocate(Constant.VersionLength).put(input, versionIndex, Constant.VersionLength);
		buffer.flip();
		return buffer.getInt();
	}

	/**
	 * Uses the same clamping and returns the signed ciphertext length. Adding it to the fixed
	 * header size gives the offset where the ciphertext ends.
	 */
	public static short getEVLength(byte[] input, int offset, int length) {
		length = Math.min(length, input.length - offset);
		if (length < Constant.VerifyCodeLength + Constant.VersionLength + Constant.RSAEncryptShortMessageLengthLength) {
			throw new NullPointerException();
		}

		int index = offset + Constant.VerifyCodeLength + Constant.VersionLength;
		ByteBuffer buffer = ByteBuffer.allocate(Constant.RSAEncryptShortMessageLengthLength).put(input, index,
				Constant.RSAEncryptShortMessageLengthLength);
		buffer.flip();
		return buffer.getShort();
	}

	

	public int getVersion() {
		return version;
	}

	/**
	 * Getters return copies. On a locally built frame, encryptedVerifyCode and currentToken stay
	 * null, since only verifyCode and version are kept.
	 */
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
