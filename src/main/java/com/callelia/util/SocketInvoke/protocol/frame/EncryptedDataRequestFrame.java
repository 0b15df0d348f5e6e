package com.callelia.util.SocketInvoke.protocol.frame;

import com.callelia.util.SocketInvoke.protocol.SecurityUtil;

import java.util.Arrays;

public class EncryptedDataRequestFrame extends ProtocolFrame {
	public EncryptedDataRequestFrame(byte[] bytes){
		super(bytes);
		if(((raw[0]&0x0ff)>>>7) != 0){
			throw new ProtocolFrameException("bad raw data, first bit have to be 0");
		}
	}
	
	public EncryptedDataRequestFrame(byte[] token,byte[] encryptedData){
		super(new byte[8+encryptedData.length]);
		System.arraycopy(token, 0, raw, 0, 8);
		System.arraycopy(encryptedData, 0, raw, 8, encryptedData.length);
	}
	

	public EncryptedDataRequestFrame(byte[] token,byte[] desKey,byte[] rawData){
		super(null);
		byte[] encryptedData = SecurityUtil.encryptWithDESede(rawData, desKey);
		raw = new byte[8+encryptedData.length];
		System.arraycopy(token, 0, raw, 0, 8);
		System.arraycopy(encryptedData, 0, raw, 8, encryptedData.length);
	}
	
	public byte[] getToken(){
		if(raw == null){
			return null;
		}else{
			return getAccessCode();
		}
	}
	
	public static byte[] getToken(byte[] data,int offset,int length){
		length = Math.min(data.length-offset, length);
		if(length < 8){
			return null;
		}
		return Arrays.copyOfRange(data, offset, offset + 8);
		
	}
	
	
	public byte[] getEncryptedData(){
		if(raw == null){
			return null;
		}else{
			return Arrays.copyOfRange(raw, 8, raw.length);
		}
	}
	
	
	public byte[] getDecryptedDataWithKey(byte[] key){
		byte[] encrypted = getEncryptedData();
		return SecurityUtil.decryptWithDESede(encrypted, key);
	}

	
}
