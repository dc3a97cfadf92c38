/*
 * Wraps CryptoTools with key material held in static fields. encrypt and decrypt always use the
 * fixed key and IV. The ForHttpTrans pair use the dynamic key and IV once updateDynamicKeyIV has
 * set them, falling back per value to the fixed ones while either is null. MD5 salts its input
 * with md5Key.
 */
package coin.core.util;

import java.io.UnsupportedEncodingException;

public class CryptoUtil {

	private static String dynamicStrKey = null;
	private static String dynamicStrIV = null;

	private static String fixedStrKey = "REPLACE_WITH_3DES_KEY_OF_AT_LEAST_24_BYTES";
	private static String fixedStrIV = "aopxhe78";

	private static String md5Key = "REPLACE_WITH_MD5_SALT";

	/**
	 * Affects every later ForHttpTrans call in the JVM. Passing null for one argument restores the
	 * fixed value for that part only.
	 */
	public static void updateDynamicKeyIV(String strKey, String strIV) {
		dynamicStrKey = strKey;
		dynamicStrIV = strIV;
	}
	
	public static String encrypt(String reqStr){
		try {
			byte[] key = fixedStrKey.getBytes("UTF-8");
			byte[] iv = fixedStrIV.getBytes("UTF-8");
			return CryptoTools.Encrypt3DES(key, iv, reqStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 encoding fails. A cipher failure inside CryptoTools returns null
		// instead.
		return "";
	}
	
	public static String decrypt(String reqStr){
		try {
			byte[] key = fixedStrKey.getBytes("UTF-8");
			byte[] iv = fixedStrIV.getBytes("UTF-8");
			return CryptoTools.Decrypt3DES(key, iv, reqStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String encryptForHttpTrans(String reqStr) {
		try {
			
			// For example, after updateDynamicKeyIV(k, null) the key is k and the IV is the fixed
			// IV.
			byte[] key = dynamicStrKey == null?fixedStrKey.getBytes("UTF-8"):dynamicStrKey.getBytes("UTF-8");
			byte[] iv = dynamicStrIV == null?fixedStrIV.getBytes("UTF-8"):dynamicStrIV.getBytes("UTF-8");
			return CryptoTools.Encrypt3DES(key, iv, reqStr);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String decryptForHttpTrans(String reqStr) {
		try {
			
			byte[] key = dynamicStrKey == null?fixedStrKey.getBytes("UTF-8"):dynamicStrKey.getBytes("UTF-8");
			byte[] iv = dynamicStrIV == null?fixedStrIV.getBytes("UTF-8"):dynamicStrIV.getBytes("UTF-8");
			return CryptoTools.Decrypt3DES(key, iv, reqStr);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the 32-character hex MD5 of reqStr followed by md5Key, or null if the digest cannot
	 * be computed.
	 */
	public static String MD5(String reqStr) {
		return CryptoTools.CryptoMD5(md5Key, reqStr);
	}
	
}
