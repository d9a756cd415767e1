/*
 * Encrypts bytes with an RSA public key passed as a Base64 string of an X.509-encoded key, and can
 * also run that key in decrypt mode. encryptString converts text to UTF-8, encrypts it through
 * encryptRsa and returns Base64 text. Every call rebuilds the key and the Cipher from the string,
 * so nothing is kept between calls.
 */
package com.welnora.minecloud.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
	
	private final static String ENCODING = "UTF-8";
	private final static String KEY_ALGORITHM = "RSA";
	private final static String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	
	/**
	 * Any failure, such as unreadable key text or input too long for one RSA block, is printed and
	 * turned into an empty string.
	 */
	public static String encryptString(String data, String publicKey){
		try {
			byte[] bytes = data.getBytes("UTF-8");
			String result = encryptBytesToBase64(bytes, publicKey);
			if(result != null)
				return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static String encodeBase64(byte[] bytes) throws UnsupportedEncodingException {
		// Base64.DEFAULT does not set NO_WRAP, so the returned text contains line breaks.
		return new String(Base64.encode(bytes, Base64.DEFAULT), ENCODING);
	}
	
	public static String encryptBytesToBase64(byte[] data, String password) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encryptedBytes = encryptRsa(data, password);
		return encodeBase64(encryptedBytes);
	}
	
	private static byte[] decodeBase64(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	/**
	 * PKCS#1 padding takes at most the modulus size minus 11 bytes in one doFinal call, for
	 * example 245 bytes with a 2048-bit key. Longer input throws IllegalBlockSizeException. The
	 * output length equals the modulus size.
	 */
	public static byte[] encryptRsa(byte[] data, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {
		byte[] publicKeyBytes = decodeBase64(password);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encryptedBytes = cipher.doFinal(data);
		return encryptedBytes;
	}
	
	/**
	 * Runs the public key in decrypt mode, which applies to data encrypted with the matching
	 * private key; the returned bytes are the plaintext with padding removed.
	 */
	public static byte[] decryptRsa(byte[] data, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {
		byte[] publicKeyBytes = decodeBase64(password);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] encryptedBytes = cipher.doFinal(data);
		return encryptedBytes;
	}
	
}
