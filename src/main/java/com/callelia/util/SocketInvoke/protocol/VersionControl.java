package com.callelia.util.SocketInvoke.protocol;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VersionControl {
	public static final int Version = 1;
	/**
	 * default public key, X.509 DER encoded
	 */
	private static final byte[] publicKey = { /* PUBLIC_KEY_PLACEHOLDER */ };

	private static final RSAPublicKey pubKey;
	private static final ConcurrentHashMap<Integer, RSAPrivateKey> privKeyMap;

	private static final ConcurrentHashMap<String, RSAPublicKey> pubKeyMap;

	public final static String defaultPublicKeyAlias = "DEFAULT";
	
	static {
		privKeyMap = new ConcurrentHashMap<Integer, RSAPrivateKey>();
		pubKeyMap = new ConcurrentHashMap<String, RSAPublicKey>();

		/**
		 * Init default public key
		 */
		PublicKey pkey = null;
		try {
			pkey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Public key initialize failed");
		}
		pubKey = (RSAPublicKey) pkey;

		pubKeyMap.put(defaultPublicKeyAlias, pubKey);
		
		
		
		
		
		/**
		 * Init all private keys
		 */
		try {
			String privKeyStorageDir = System.getenv("CALLELIA_SOCKETINVOKE_PRIVSTORE");
			if(privKeyStorageDir == null || privKeyStorageDir.length() == 0){
				privKeyStorageDir = "./privateKeys";
			}
			File storage = new File(privKeyStorageDir);
			if (!storage.isDirectory()){
				throw (new Exception(privKeyStorageDir+" is not a directory!"));
			}

			for (File versionDir : storage.listFiles()) {
				if (!versionDir.isDirectory()) {
					continue;
				}
				int version = Integer.valueOf(versionDir.getName());
				for (File keyFile : versionDir.listFiles()) {
					if ((!keyFile.isFile()) || !keyFile.getName().equals("SocketInvoke.der")) {
						continue;
					}
					FileInputStream fis = new FileInputStream(keyFile);
					DataInputStream dis = new DataInputStream(fis);
					byte[] keybyte = new byte[(int) keyFile.length()];
					dis.readFully(keybyte);
					dis.close();
					RSAPrivateKey privKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
							new PKCS8EncodedKeySpec(keybyte));
					privKeyMap.put(version, privKey);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static RSAPublicKey getPublicKeyForAlias(String alias){
		return pubKeyMap.get(alias);
	}
	
	public static void setAliasForPublicKey(String alias,RSAPublicKey key){
		pubKeyMap.put(alias, key);
	}
	
	public static Map<Integer, RSAPrivateKey> getAllPrivateKeys() {
		return new HashMap<Integer, RSAPrivateKey>(privKeyMap);
	}
}
