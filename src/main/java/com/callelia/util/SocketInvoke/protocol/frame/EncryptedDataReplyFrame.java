/*
 * Reply frame: a confirm code of Constant.ConfirmCodeLength bytes followed by a DESede-encrypted
 * payload. A high bit of 1 in the first byte marks it as a reply, unlike request frames.
 */
package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.SecurityUtil;

import java.util.Arrays;

public class EncryptedDataReplyFrame extends ProtocolFrame {
	public EncryptedDataReplyFrame(byte[] bytes){
		super(bytes);
		// Only the top bit of the first byte is checked. Null or empty input fails here with a
		// NullPointerException or an ArrayIndexOutOfBoundsException.
		if(((raw[0]&0x0ff)>>>7) != 1){
			throw new ProtocolFrameException("bad raw data, first bit have to be 1");
		}
	}
	
	public EncryptedDataReplyFrame(byte[] confirmCode,byte[] encryptedData){
		super(new byte[Constant.ConfirmCodeLength+encryptedData.length]);
		// Exactly ConfirmCodeLength bytes are copied, so a shorter confirmCode throws; this
		// constructor does not check the high bit.
		System.arraycopy(confirmCode, 0, raw, 0, Constant.ConfirmCodeLength);
		System.arraycopy(encryptedData, 0, raw, Constant.ConfirmCodeLength, encryptedData.length);
	}
	

	public EncryptedDataReplyFrame(byte[] confirmCode,byte[] desKey,byte[] rawData){
		// Super gets null because the buffer size is known only after encryption.
		super(null);
		byte[] encryptedData = SecurityUtil.encryptWithDESede(rawData, desKey);
		raw = new byte[Constant.ConfirmCodeLength+encryptedData.length];
		System.arraycopy(confirmCode, 0, raw, 0, Constant.ConfirmCodeLength);
		System.arraycopy(encryptedData, 0, raw, Constant.ConfirmCodeLength, encryptedData.length);
	}
	
	public byte[] getConfirmCode(){
		if(raw == null){
			return null;
		}else{
			return Arrays.copyOf(raw, Constant.ConfirmCodeLength);
		}
	}
	public byte[] getEncryptedData(){
		if(raw == null){
			return null;
		}else{
			return Arrays.copyOfRange(raw, Constant.ConfirmCodeLength, raw.length);
		}
	}
	
	
	/**
	 * Decrypts everything after the confirm code with the given DESede key.
	 */
	public byte[] getDecryptedDataWithKey(byte[] key){
		byte[] encrypted = getEncryptedData();
		return SecurityUtil.decryptWithDESede(encrypted, key);
	}

 
}
