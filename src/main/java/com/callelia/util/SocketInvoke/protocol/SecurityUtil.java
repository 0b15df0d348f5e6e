package com.callelia.util.SocketInvoke.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecurityUtil Class Supply a uniform interface for the tasks: Token management,
 * RSA encryption, DESede(3DES) session key creation
 * 
 * 
 */
public class SecurityUtil {

	private static class TokenSession {
		// expire time
		public long expireTime;
		// null if no cipher-key is provided
		public byte[] encryptKey;
		
		public int version;
		
		public TokenSession(long expireTime, byte[] encryptKey, int version) {
			this(expireTime, encryptKey);
			this.version = version;
		}
		public TokenSession(long expireTime, byte[] encryptKey) {
			this(expireTime);
			this.encryptKey = encryptKey == null ? null : encryptKey.clone();
		}
		public TokenSession(long expireTime){
			this.expireTime = expireTime;
			this.encryptKey = null;
			this.version = VersionControl.Version;
		}
	}
	
	// time-to-live of a session token, in milliseconds
	public static final long TokenTTL = 60 * 1000 * 60;
	// used for cipher-encryption key length
	public static final int DESedeKeyLength = 24;

	/**
	 * Generate random bytes between [0,255], stored in a byte array with given
	 * length
	 * 
	 * @param length
	 * @return
	 */
	public static byte[] getRandomBytes(int length) {
		byte[] res = new byte[length];
		new SecureRandom().nextBytes(res);
		return res;
	}

	/**
	 * Generate a random 8 byte verify code. The high 1 bit of the code will
	 * always be 1, so the verify code will always looks like a negative number
	 * if we interpret it as a long.
	 * 
	 * @return
	 */
	public static byte[] getRandomVerifyCode() {
		byte[] verCode = getRandomBytes(Constant.VerifyCodeLength);
		verCode[0] |= (byte) 0x80;
		return verCode;
	}

	/**
	 * Generate random 3DES key
	 * 
	 * @return
	 */
	public static byte[] getRandom3DESKey() {
		return getRandomBytes(DESedeKeyLength);
	}

	/**
	 * get current system time
	 * 
	 * @return
	 */
	public static long getSystemTime() {
		return System.currentTimeMillis();
	}

	// byte[] tokens are wrapped and stored in a hash map, with their
	// expiration time
	private Map<ByteArrayWrapper, TokenSession> tokenMap;

	public SecurityUtil() {
		super();
		tokenMap = new HashMap<ByteArrayWrapper, TokenSession>();
	}

	/**
	 * Get unique valid token, for an Agent to identify a Client or a
	 * ConnectionSession It is ensured to be safe if be called from different
	 * threads at same time.
	 * 
	 * @return
	 */
	public byte[] getRandomUniqueToken() {
		byte[] res = null;
		synchronized (tokenMap) {
			do {
				res = getRandomBytes(Constant.TokenLength);
				res[0] &= (byte) 0x7F;
			} while (tokenMap.containsKey(new ByteArrayWrapper(res)));
		}
		return res;
	}
	
	/**
	 * Store validation info for a token in token map with a TTL
	 * 
	 * @param token
	 * @return true iff the token has already been taken
	 */
	public boolean saveToken(byte[] token) {
		return saveTokenWithGenerationTimeAndKeyForVersion(token, getSystemTime(), null, VersionControl.Version);
	}

	/**
	 * Store validation info for a token in token map with a TTL
	 * 
	 * @param token
	 * @param generationTime
	 * @param encryptKey
	 * @param version
	 * @return true iff the token has already been taken
	 */
	public boolean saveTokenWithGenerationTimeAndKeyForVersion(
			byte[] token, long generationTime, byte[] encryptKey, int version) {
		if (token.length != Constant.TokenLength)
			throw new IllegalArgumentException("Bad token length " + token.length
					+ ", expected " + Constant.TokenLength);
		ByteArrayWrapper tokenWrapper = new ByteArrayWrapper(token);

		// compute expiration date
		long expireTime = generationTime + TokenTTL;

		// store token in token map
		synchronized (tokenMap) {
			boolean res = tokenMap.containsKey(tokenWrapper);
			tokenMap.put(tokenWrapper,
					new TokenSession(expireTime, encryptKey, version));
			return res;
		}
	}
	
	public int getClientVersionByToken(byte[] token){
		TokenSession session = null;
		synchronized (tokenMap) {
			session = tokenMap.get(new ByteArrayWrapper(token));
		}
		return (session==null) ? 0 : session.version;
	}

	/**
	 * get expiration date for a token
	 * 
	 * @param token
	 * @return
	 * @throws RuntimeException
	 *             if the token is not recognized
	 */
	public long getExpirationDateOfToken(byte[] token) throws RuntimeException {
		ByteArrayWrapper tokenWrapper = new ByteArrayWrapper(token);
		synchronized (tokenMap) {
			if (!tokenMap.containsKey(tokenWrapper))
				throw new RuntimeException("Unknown token");
			return tokenMap.get(tokenWrapper).expireTime;
		}
	}

	/**
	 * get 3DES key for a byte[] token
	 * 
	 * @param token
	 * @return
	 *         <ul>
	 *         <li>null if there is no 3DES key
	 *         <li>a byte[] as a 3DES key
	 *         </ul>
	 * @throws RuntimeException
	 */
	public byte[] get3DESKeyByToken(byte[] token) throws RuntimeException {
		ByteArrayWrapper tokenWrapper = new ByteArrayWrapper(token);
		byte[] res = null;
		synchronized (tokenMap) {
			if (!tokenMap.containsKey(tokenWrapper))
				throw new RuntimeException("Unknown token");
			res = tokenMap.get(tokenWrapper).encryptKey;
		}
		res = (res == null) ? null : res.clone();
		return res;
	}

	/**
	 * Validating a token
	 * 
	 * @param token
	 * @return false if the token has been invalid
	 */
	public boolean validateToken(byte[] token) {
		ByteArrayWrapper tokenWrapper = new ByteArrayWrapper(token);
		synchronized (tokenMap) {
			if (!tokenMap.containsKey(tokenWrapper))
				return false;
			long expireTime = tokenMap.get(tokenWrapper).expireTime;
			if (expireTime <= getSystemTime()) {
				// token invalid: expired
				tokenMap.remove(tokenWrapper);
				return false;
			}
		}
		return true;
	}

	/**
	 * validate all the tokens and clean up tokenMap
	 * 
	 * @return A map containing all invalid tokens with their expiration time
	 */
	public Map<ByteArrayWrapper, Long> validateAllTokens() {
		Map<ByteArrayWrapper, Long> invalidTokens = new HashMap<ByteArrayWrapper, Long>();
		synchronized (tokenMap) {
			Set<ByteArrayWrapper> keyset = new HashSet<ByteArrayWrapper>(tokenMap.keySet());
			for (ByteArrayWrapper token : keyset) {
				long expireTime = tokenMap.get(token).expireTime;
				if (expireTime <= getSystemTime()) {
					// token invalid: expired
					tokenMap.remove(token);
					invalidTokens.put(token, expireTime);
				}
			}
		}
		return invalidTokens;
	}

	/**
	 * Encrypt src with 3DES, using key
	 * 
	 * @param src
	 * @param key
	 *            length of this key need to be 24
	 * @return
	 */
	public static byte[] encryptWithDESede(byte[] src, byte[] key) {
		if (key.length != DESedeKeyLength)
			throw new RuntimeException("DESede key length have to be "
					+ DESedeKeyLength);
		try {
			SecretKey deskey = new SecretKeySpec(key, "DESede");
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			return cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decrypt cipher with 3DES, using key
	 * 
	 * @param cipher
	 * @param key
	 *            length of this key need to be 24
	 * @return
	 */
	public static byte[] decryptWithDESede(byte[] cipher, byte[] key)
			throws RuntimeException {
		if (key.length != DESedeKeyLength)
			throw new RuntimeException("DESede key length have to be "
					+ DESedeKeyLength);
		try {
			SecretKey deskey = new SecretKeySpec(key, "DESede");
			Cipher c = Cipher.getInstance("DESede");
			c.init(Cipher.DECRYPT_MODE, deskey);
			return c.doFinal(cipher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// one RSA encryption cipher per private key version, per thread
	private static final ThreadLocal<Map<Integer, Cipher>> privateKeyEncryptCipher = new ThreadLocal<Map<Integer, Cipher>>() {
		@Override
		protected Map<Integer, Cipher> initialValue() {
			Map<Integer, RSAPrivateKey> pkeys = VersionControl.getAllPrivateKeys();
			Map<Integer, Cipher> ciphers = new HashMap<Integer, Cipher>();
			Cipher cipher;
			for(Integer version: pkeys.keySet()){
				try {
					cipher = Cipher.getInstance("RSA");
					cipher.init(Cipher.ENCRYPT_MODE, pkeys.get(version));
					ciphers.put(version, cipher);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ciphers;
		}
	};
	public static byte[] encryptWithPrivateKeyForVersion(byte[] src, int version) {
		Cipher cipher = privateKeyEncryptCipher.get().get(version);
		if(cipher == null) throw new RuntimeException("This version is not supported");
		if (src == null)
			return null;
		int maxLength = VersionControl.getAllPrivateKeys().get(version).getModulus().bitLength() / 8 - 11;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] cache;
			int offset = 0, length = src.length;
			os.write(maxLength);
			os.write(src.length % maxLength);
			while (offset < length) {
				cache = cipher.doFinal(src, offset, 
						length - offset > maxLength ? maxLength : length - offset);
				offset += maxLength;
				os.write(cache);
			}
			return os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Encrypts src in slices with the public key registered under
	 * 'keyAlias' in VersionControl.
	 * 
	 * @param src
	 * @param keyAlias
	 * @return
	 */
	public static byte[] encryptWithPublicKey(byte[] src, String keyAlias) {
		Cipher cipher;
		
		RSAPublicKey publicKey = VersionControl.getPublicKeyForAlias(keyAlias);
		if(publicKey == null) {
			System.err.println("[Encryption failed]No pubkey found for alias:" + keyAlias);
			return null;
		}
		
		try {
			cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		} catch (Exception e) {
			System.err.println("[Encryption failed]Failed to create cipher from public key with alias:" + keyAlias);
			return null;
		}
		
		int maxLength = publicKey.getModulus().bitLength() / 8 - 11;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] cache;
			int offset = 0, length = src.length;
			os.write(maxLength);
			os.write(src.length % maxLength);
			while (offset < length) {
				cache = cipher.doFinal(src, offset, length - offset > maxLength? maxLength : length - offset);
				offset += maxLength;
				os.write(cache);
			}
			return os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static byte[] decryptWithPublicKey(byte[] encrypted, String keyAlias) {
		Cipher cipher;
		
		int dslice = encrypted[0] & 0xff;
		int mod = encrypted[1] & 0xff;
		
		int offset = 2, length = encrypted.length;
		
		RSAPublicKey publicKey = VersionControl.getPublicKeyForAlias(keyAlias);
		if(publicKey == null) {
			System.err.println("[Decryption failed]No pubkey found for alias:" + keyAlias);
			return null;
		} 
		int slice = publicKey.getModulus().bitLength() / 8;
		if(length % slice != offset){
			throw new RuntimeException("Bad cipher format");
		}
		
		try {
			cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
		} catch (Exception e) {
			System.err.println("[Decryption failed]Failed to create cipher from public key with alias:" + keyAlias);
			return null;
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			while (offset<length) {
				byte[] data = cipher.doFinal(encrypted, offset, slice);
				offset += slice;
				// a remainder of 0 means the last slice is a full one
				int dataLength = offset>=length && mod != 0 ? mod: dslice;
				os.write(data, 0, dataLength);
			}
			return os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static final ThreadLocal<Map<Integer, Cipher>> privateKeyDecryptCipher = new ThreadLocal<Map<Integer, Cipher>>() {
		@Override
		protected Map<Integer, Cipher> initialValue() {
			Map<Integer, RSAPrivateKey> pkeys = VersionControl.getAllPrivateKeys();
			Map<Integer, Cipher> ciphers = new HashMap<Integer, Cipher>();
			Cipher cipher;
			for(Integer version: pkeys.keySet()){
				try {
					cipher = Cipher.getInstance("RSA");
					cipher.init(Cipher.DECRYPT_MODE, pkeys.get(version));
					ciphers.put(version, cipher);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ciphers;
		}
	};
	public static byte[] decryptWithPrivateKeyForVersion(byte[]encrypted, int version){
		Cipher cipher = privateKeyDecryptCipher.get().get(version);
		if(cipher == null) throw new RuntimeException("This version is not supported");
		if (encrypted == null)
			return null;
		int dslice = encrypted[0] & 0xff;
		int mod = encrypted[1] & 0xff;
		int offset = 2, length = encrypted.length;
		int slice = VersionControl.getAllPrivateKeys().get(version).getModulus().bitLength() / 8;
		if(length % slice != offset){
			throw new RuntimeException("Bad cipher format");
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			while (offset < length) {
				byte[] data = cipher.doFinal(encrypted, offset, slice);
				offset += slice;
				// a remainder of 0 means the last slice is a full one
				int dataLength = offset>=length && mod != 0 ? mod: dslice;
				os.write(data, 0, dataLength);
			}
			return os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
