/*
 * Converts between UTF-8 strings and Base64 text with DESede in CBC mode and PKCS5 padding, and
 * computes a salted MD5 digest as lowercase hex. Failures are printed, and the methods return null
 * instead of throwing, so callers see null on any error.
 */
package coin.core.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class CryptoTools {
	
	/*The 3DES Encrypt and Decrypt method*/	
	protected static String Decrypt3DES(byte[] p_Key,byte[] p_IV, String inSource){

		String rtnString = null;
		try{
			
			// DESedeKeySpec uses the first 24 key bytes and throws if fewer are given. The IV must
			// be 8 bytes. Either error lands in the catch and yields null.
			DESedeKeySpec dks = new DESedeKeySpec(p_Key); 
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede"); 
	        SecretKey securekey = keyFactory.generateSecret(dks); 
	        IvParameterSpec ips = new IvParameterSpec(p_IV);
	         
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding"); 
        	// Base64.decodeBase64 accepts both the standard and the URL-safe alphabet, so it reads
        	// what Encrypt3DES produces.
        	byte[] tmpBytes = Base64.decodeBase64(inSource);
			cipher.init(Cipher.DECRYPT_MODE, securekey, ips);
			byte[] tmpFinalBytes = cipher.doFinal(tmpBytes);
			rtnString = new String(tmpFinalBytes,"UTF-8");
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return rtnString;
	}

	protected static String Encrypt3DES(byte[] p_Key,byte[] p_IV, String inSource){

		String rtnString = null;
		try{
			
			DESedeKeySpec dks = new DESedeKeySpec(p_Key); 
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede"); 
	        SecretKey securekey = keyFactory.generateSecret(dks); 
	        IvParameterSpec ips = new IvParameterSpec(p_IV);
	         
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE, securekey, ips);
			byte[] tmpBytes = inSource.getBytes("UTF-8");
			byte[] tmpFinalBytes = cipher.doFinal(tmpBytes);
			// URL-safe alphabet without padding, so the ciphertext can be placed in a URL or query
			// parameter as is.
			rtnString = Base64.encodeBase64URLSafeString(tmpFinalBytes);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return rtnString;
	}

	/**
	 * Hashes the source bytes followed by the salt bytes, so the result is MD5(inSource +
	 * safeCode) in hex.
	 */
	protected static String CryptoMD5(String safeCode,String inSource){
		try {
			byte[] sourceBytes = inSource.getBytes("UTF-8");
			byte[] safeBytes = safeCode.getBytes("UTF-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(sourceBytes, 0, sourceBytes.length); 
			md5.update(safeBytes, 0, safeBytes.length); 
			byte[] tmpResult = md5.digest(); 
			
		    return byte2hex(tmpResult);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Masking with 0xFF stops sign extension, and single digits are zero-padded. For example 0x0A
	 * gives "0a" and byte -1 gives "ff", so a 16-byte MD5 digest becomes 32 characters.
	 */
	protected static String byte2hex(byte[] b){ 
		String hs="";
		String stmp="";
		for (int n=0;n<b.length;n++){
			stmp=(Integer.toHexString(b[n] & 0XFF));
			if (stmp.length()==1) hs=hs+"0"+stmp;
			else hs=hs+stmp; 
		}
		return hs;
	}

		
}
