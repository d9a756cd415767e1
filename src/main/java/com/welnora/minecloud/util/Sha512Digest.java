/*
 * Computes SHA-512 digests of streams, strings and byte arrays. The stream and string methods
 * return ByteStringCodec text, while sha512OfBytes returns raw bytes. Each method prints failures
 * instead of throwing.
 */
package com.welnora.minecloud.util;

import java.io.InputStream;
import java.security.MessageDigest;

public class Sha512Digest {

	private static final String ALGORITHM = "SHA-512";

	public static String sha512OfStream(InputStream is) {
		String data = null;
		try {
			MessageDigest hash = MessageDigest.getInstance(ALGORITHM);
			byte[] readData = new byte[1024 * 8];
			int read = -1;
			while ((read = is.read(readData)) != -1) {
				hash.update(readData, 0, read);
			}
			// The stream is closed here on success and again in finally, so it is closed on every
			// path, including failures.
			is.close();
			data = ByteStringCodec.encode(hash.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				// already closed or unavailable
			}
		}
		return data;
	}

	public static String sha512OfString(String data) {
		MessageDigest hash = null;
		try {
			hash = MessageDigest.getInstance(ALGORITHM);
			hash.update(data.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If no digest can be created, a zero-length array is encoded in place of a digest.
		return ByteStringCodec.encode(hash == null ? new byte[0] : hash.digest());
	}

	public static byte[] sha512OfBytes(byte[] data) {
		byte[] digest = null;
		try {
			MessageDigest hash = MessageDigest.getInstance(ALGORITHM);
			hash.update(data);
			digest = hash.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when SHA-512 is unavailable or data is null.
		return digest;
	}
	
}
