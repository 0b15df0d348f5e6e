/*
 * Holds the process-wide RSA keys for the socket protocol, all loaded once by the static
 * initializer when the class is first used. A built-in public key is parsed and registered under
 * the default alias. More public keys can be added or replaced by alias at runtime, and the frame
 * classes look them up by that alias. Private keys are read from a storage directory, one per
 * numbered version subdirectory. They are handed out only as a snapshot map keyed by that version
 * number.
 */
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
	/**
	 * Written into each TokenRetrieveFrame built locally; private keys in storage are keyed by the
	 * same kind of integer.
	 */
	public static final int Version = 1;
	/**
	 * default public key, X.509 DER encoded
	 */
	private static final byte[] publicKey = {
			48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
			48, -126, 1, 10, 2, -126, 1, 1, 0, -86, 0, -105, -25, -73, 93, -63, -21, 5, 67, 62, 67, 79, -81, -27,
			75, -71, -87, -108, 35, -64, -66, -65, 93, 2, -102, 39, 84, 71, -82, -71, -92, 104, -84, -128, -56, -97, -64, 20,
			101, -102, 69, 2, -87, -31, -7, -11, 62, -19, -69, -43, 117, 101, -97, -12, -107, 41, -55, 54, 13, 122, 86, -72,
			-49, -101, 4, -63, -41, 43, 43, -17, -97, -21, 21, 85, 120, 45, 88, -3, -107, 4, 113, -116, 35, -92, -117, -54,
			105, 113, 29, -23, 28, 39, -123, -45, 33, -87, 123, 87, 109, 121, -114, 30, -103, 53, 83, 8, -109, -96, -98, 36,
			-105, -101, -57, 24, -83, -78, -35, 60, -41, -63, 89, -100, -98, 57, 114, 84, 33, -63, 123, 115, 78, -34, 45, 73,
			56, -112, -2, -126, 32, -52, -85, -2, -54, 101, -79, 36, -14, 72, -88, -41, -109, 34, 73, -99, -40, 108, 56, -44,
			-84, -47, -100, -53, 24, -33, -28, 62, 119, -62, 37, -80, 56, 119, 68, -20, 100, -22, 106, -65, 52, 51, 69, -77,
			19, 32, -60, -25, -75, -82, -38, -5, -47, 85, -7, 51, -82, -82, -66, 127, 58, -102, -64, 117, 107, -62, -7, -48,
			85, -109, -37, -30, 63, -31, -112, 13, -15, -90, -121, -65, -20, -84, 15, 10, -46, 100, 33, -47, -103, -117, 63, 55,
			51, 125, 67, 39, -37, 121, -37, 106, 69, -113, 65, 37, 77, -5, 86, -102, 20, -55, 84, -51, 103, 37, 12, 72,
			65, 2, 3, 1, 0, 1
	};

	/**
	 * Null when the built-in key fails to parse, in which case the default alias is never
	 * registered.
	 */
	private static final RSAPublicKey pubKey;
	private static final ConcurrentHashMap<Integer, RSAPrivateKey> privKeyMap;

	/**
	 * Concurrent maps let aliases be added at runtime while frames read them; ConcurrentHashMap
	 * rejects null keys and values.
	 */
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
		// The cast sits after the try so the final field is assigned exactly once, even when
		// parsing failed and pkey is still null.
		pubKey = (RSAPublicKey) pkey;

		if (pubKey != null)
			pubKeyMap.put(defaultPublicKeyAlias, pubKey);
		
		
		
		
		
		/**
		 * Init all private keys
		 */
		try {
			// An unset or empty environment variable falls back to a directory relative to the
			// working directory.
			String privKeyStorageDir = System.getenv("CALLELIA_SOCKETINVOKE_PRIVSTORE");
			if(privKeyStorageDir == null || privKeyStorageDir.length() == 0){
				privKeyStorageDir = "./privateKeys";
			}
			File storage = new File(privKeyStorageDir);
			if (!storage.isDirectory()){
				throw (new Exception(privKeyStorageDir+" is not a directory!"));
			}

			// Each subdirectory name must parse as an integer version. A name such as "v2" throws
			// and stops loading of all later directories, but keys already put stay in the map.
			for (File versionDir : storage.listFiles()) {
				if (!versionDir.isDirectory()) {
					continue;
				}
				int version = Integer.valueOf(versionDir.getName());
				for (File keyFile : versionDir.listFiles()) {
					// Only a regular file named exactly SocketInvoke.der is read; other files in a
					// version directory are skipped.
					if ((!keyFile.isFile()) || !keyFile.getName().equals("SocketInvoke.der")) {
						continue;
					}
					FileInputStream fis = new FileInputStream(keyFile);
					DataInputStream dis = new DataInputStream(fis);
					// The whole file is read into memory; readFully throws if fewer bytes arrive
					// than the reported length.
					byte[] keybyte = new byte[(int) keyFile.length()];
					dis.readFully(keybyte);
					dis.close();
					RSAPrivateKey privKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
							new PKCS8EncodedKeySpec(keybyte));
					privKeyMap.put(version, privKey);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing storage directory, is only printed, so the class
			// still loads with fewer or no private keys.
			e.printStackTrace();
		}
	}

	public static RSAPublicKey getPublicKeyForAlias(String alias){
		return pubKeyMap.get(alias);
	}
	
	public static void setAliasForPublicKey(String alias,RSAPublicKey key){
		// Replaces any key already under the alias, including the default one; a null alias or key
		// throws from ConcurrentHashMap.
		pubKeyMap.put(alias, key);
	}
	
	public static Map<Integer, RSAPrivateKey> getAllPrivateKeys() {
		// Returns a copy, so callers get a snapshot and cannot change the stored map.
		return new HashMap<Integer, RSAPrivateKey>(privKeyMap);
	}
}
