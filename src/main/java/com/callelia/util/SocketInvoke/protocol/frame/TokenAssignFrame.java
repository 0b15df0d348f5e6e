package com.callelia.util.SocketInvoke.protocol.frame;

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
		if (raw.length >= (offset += 8)) {
			if (((raw[0] & 0x0ff) >>> 7) != 0) {
				throw new ProtocolFrameException("bad raw data, first bit have to be 0");
			}
			token = getAccessCode();
		}
		if (raw.length >= (offset += 8)) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8).put(raw, offset - 8, 8);
			byteBuffer.flip();
			expireDate = byteBuffer.getLong();

		}

		if (raw.length >= (offset += 2)) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(2).put(raw, offset - 2, 2);
			byteBuffer.flip();
			short el = byteBuffer.getShort();
			if (!(raw.length == (offset += el))){
				throw new ProtocolFrameException("bad raw data, length doesn't match");
			}

			encryptedVC_3DES = Arrays.copyOfRange(raw, offset - el, offset);
			try {
				byte[] decrypted = SecurityUtil.decryptWithPublicKey(encryptedVC_3DES, clientAlias);
				if (decrypted == null) {
					throw new RuntimeException("bad public key");
				}
				if (decrypted.length != 32) {
					throw new RuntimeException("bad encrypt of vc and 3des key, length:" + decrypted.length);
				}
				verifyCode = Arrays.copyOfRange(decrypted, 0, 8);
				DESedeKey = Arrays.copyOfRange(decrypted, 8, decrypted.length);
			} catch (Exception e) {
				throw new ProtocolFrameException(e.getMessage());
			}
		}

	}

	public TokenAssignFrame(byte[] token, long expireDate, byte[] encryptedVCAnd3DESKey) {
		super(null);

		if (encryptedVCAnd3DESKey.length > Short.MAX_VALUE) {
			throw new ProtocolFrameException("encrypted data too long to the protocol(" + encryptedVCAnd3DESKey.length + "/"
					+ Short.MAX_VALUE + ")");
		}
		byte[] buffer = new byte[8 + 8 + 2 + encryptedVCAnd3DESKey.length];
		int offset = 0;

		System.arraycopy(token, 0, buffer, offset, 8);
		offset += 8;

		ByteBuffer byteBuffer = ByteBuffer.allocate(8).putLong(expireDate);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, 8);
		offset += 8;

		byteBuffer = ByteBuffer.allocate(2).putShort((short) encryptedVCAnd3DESKey.length);
		System.arraycopy(byteBuffer.array(), 0, buffer, offset, 2);
		offset += 2;

		System.arraycopy(encryptedVCAnd3DESKey, 0, buffer, offset, encryptedVCAnd3DESKey.length);
		raw = buffer;
	}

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
