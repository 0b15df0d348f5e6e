/*
 * Request frame: a token of Constant.TokenLength bytes followed by a DESede-encrypted payload. A
 * high bit of 0 in the first byte separates it from reply frames. A frame can be parsed from
 * received bytes, or built from a token plus either ciphertext or plaintext and a key.
 */
package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.SecurityUtil;

import java.util.Arrays;

public class EncryptedDataRequestFrame extends ProtocolFrame {
	public EncryptedDataRequestFrame(byte[] bytes){
		super(bytes);
		// Null or empty input throws before the bit check can complete.
		if(((raw[0]&0x0ff)>>>7) != 0){
			throw new ProtocolFrameException("bad raw data, first bit have to be 0");
		}
	}
	
	public EncryptedDataRequestFrame(byte[] token,byte[] encryptedData){
		super(new byte[Constant.TokenLength+encryptedData.length]);
		System.arraycopy(token, 0, raw, 0, Constant.TokenLength);
		System.arraycopy(encryptedData, 0, raw, Constant.TokenLength, encryptedData.length);
	}
	

	public EncryptedDataRequestFrame(byte[] token,byte[] desKey,byte[] rawData){
		super(null);
		byte[] encryptedData = SecurityUtil.encryptWithDESede(rawData, desKey);
		raw = new byte[Constant.TokenLength+encryptedData.length];
		System.arraycopy(token, 0, raw, 0, Constant.TokenLength);
		System.arraycopy(encryptedData, 0, raw, Constant.TokenLength, encryptedData.length);
	}
	
	public byte[] getToken(){
		if(raw == null){
			return null;
		}else{
			// Delegates to the base class, which copies the leading Constant.AccessCodeLength
			// bytes.
			return getAccessCode();
		}
	}
	
	/**
	 * Lets a caller pull the token out of a receive buffer without building a frame. Length is
	 * clamped to the bytes actually left after offset, and null is returned when fewer than
	 * TokenLength remain. Example: data of 100 bytes, offset 90 and length 50 give 10 usable
	 * bytes.
	 */
	public static byte[] getToken(byte[] data,int offset,int length){
		length = Math.min(data.length-offset, length);
		if(length < Constant.TokenLength){
			return null;
		}
		return Arrays.copyOfRange(data, offset, offset + Constant.TokenLength);
		
	}
	
	
	public byte[] getEncryptedData(){
		if(raw == null){
			return null;
		}else{
			return Arrays.copyOfRange(raw, Constant.TokenLength, raw.length);
		}
	}
	
	
	/**
	 * Decrypts the bytes after the token with the given DESede key.
	 */
	public byte[] getDecryptedDataWithKey(byte[] key){
		byte[] encrypted = getEncryptedData();
		return SecurityUtil.decryptWithDESede(encrypted, key);
	}

	
}
