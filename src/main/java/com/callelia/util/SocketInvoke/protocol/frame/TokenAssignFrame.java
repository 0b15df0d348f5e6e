/*
 * Token assignment frame laid out as token, expiry long, a 2-byte length, then an RSA-encrypted
 * block holding a verify code and a DESede key. The server-side constructor writes these fields in
 * order. The client-side constructor walks them in the same order. It decrypts the block with the
 * public key registered under the given alias and splits the result into the verify code and the
 * key.
 */
package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.SecurityUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TokenAssignFrame extends ProtocolFrame {
	private byte[] token = null;
	private long expireDate = 0;
	private byte[] encryptedVC_3DES = null;
	private byte[] verifyCode;// 8 byte long
	private byte[] DESedeKey;// 24byte long

	public TokenAssignFrame(byte[] bytes, String clientAlias) {// client side
		super(bytes);
		int offset = 0;
		// Each field is read only if raw is long enough. Offset advances by the field size before
		// the check, so it marks the field's end. A truncated frame leaves later fields null or
		// zero without error.
		if (raw.length >= (offset += Constant.TokenLength)) {
			if (((raw[0] & 0x0ff) >>> 7) != 0) {
				throw new ProtocolFrameException("bad raw data, first bit have to be 0");
			}
			token = getAccessCode();
		}
		if (raw.length >= (offset += Constant.TokenExpireDateLength)) {
			// Copies the expiry bytes into a buffer and flips it so that getLong reads big-endian
			// from position 0.
			ByteBuffer byteBuffer = ByteBuffer.allocate(Constant.TokenExpireDateLength).put(raw,
					offset - Constant.TokenExpireDateLength, Constant.TokenExpireDateLength);
			byteBuffer.flip();
			expireDate = byteBuffer.getLong();

		}

		if (raw.length >= (offset += Constant.RSAEncryptShortMessageLengthLength)) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(Constant.RSAEncryptShortMessageLengthLength).put(raw,
					offset - Constant.RSAEncryptShortMessageLengthLength, Constant.RSAEncryptShortMessageLengthLength);
			byteBuffer.flip();
			short el = byteBuffer.getShort();
			// The declared length must consume exactly the rest of raw, so extra or missing bytes
			// throw. A length field with its top bit set reads as negative and also fails this
			// check.
			if (!(raw.length == (offset += el))){
				throw new ProtocolFrameException("bad raw data, length doesn't match");
			}

			encryptedVC_3DES = Arrays.copyOfRange(raw, offset - el, offset);
			try {
				byte[] decrypted = SecurityUtil.decryptWithPublicKey(encryptedVC_3DES, clientAlias);
				if (decrypted == null) {
					throw new RuntimeException("bad public key");
				}
				// The decrypted block must be 32 bytes, with the verify code first and the DESede
				// key in the remaining bytes.
				if (decrypted.length != 32) {
					throw new RuntimeException("bad encrypt of vc and 3des key, length:" + decrypted.length);
				}
				verifyCode = Arrays.copyOfRange(decrypted, 0, Constant.VerifyCodeLength);
				DESedeKey = Arrays.copyOfRange(decrypted, Constant.VerifyCodeLength, decrypted.length);
			} catch (Exception e) {
				// Every failure, including the checks above, is rethrown as ProtocolFrameException
				// with only its message kept.
				throw new ProtocolFrameException(e.getMessage());
			}
		}

	}

	public TokenAssignFrame(byte[] token, long expireDate, byte[] encryptedVCAnd3DESKey) {
		super(null);

		// The length must fit the signed 2-byte length field.
		if (encryptedVCAnd3DESKey.length > Short.MAX_VALUE) {
			throw new ProtocolFrameException("encrypted data too long to the protocol(" + encryptedVCAnd3DESKey.length + "/"
					+ Short.MAX_VALUE + ")");
		}
		byte[] buffer = new byte[Constant.TokenLength + Constant.TokenExpireDateLength
				+ Constant.RSAEncryptShortMessageLengthLength + encryptedVCAnd3DESKey.length];
		int offset = 0;

		// Copies exactly TokenLength bytes; the token's high bit is not checked here.
		System.arraycopy(token, 0, buffer, offset, Constant.TokenLength);
		offset += Constant.TokenLength;

		ByteBuffer byteBuffer = ByteBuffer.allocate(Constant.TokenExpireDateLength).putLong(expireDate);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, Constant.TokenExpireDateLength);
		offset += Constant.TokenExpireDateLength;

		// The length is written big-endian, so a 256-byte block becomes 0x01 0x00.
		byteBuffer = ByteBuffer.allocate(Constant.RSAEncryptShortMessageLengthLength)
				.putShort((short) encryptedVCAnd3DESKey.length);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, Constant.RSAEncryptShortMessageLengthLength);
		offset += Constant.RSAEncryptShortMessageLengthLength;

		System.arraycopy(encryptedVCAnd3DESKey, 0, buffer, offset, encryptedVCAnd3DESKey.length);
		raw = buffer;
	}

	/**
	 * Getters return copies so callers cannot alter parsed state. On a frame built by the
	 * server-side constructor these fields stay null or zero, because only raw is set.
	 */
	public byte[] getToken() {
		return token == null ? null : token.clone();
	}

	public long getTokenExpireDate() {
		return expireDate;
	}

	public byte[] getVerifyCode() {
		return verifyCode == null ? null : verifyCode.clone();
	}

	public byte[] get3DESKey() {
		return DESedeKey == null ? null : DESedeKey.clone();
	}

	public byte[] getEncryptedVerifyCodeAnd3DESKey() {
		return encryptedVC_3DES == null ? null : encryptedVC_3DES.clone();
	}

}
