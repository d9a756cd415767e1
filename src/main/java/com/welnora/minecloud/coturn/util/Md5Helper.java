/*
 * Computes MD5 digests. md5Hex hex-encodes the digest of the string's default-charset bytes, and
 * digest returns an empty array if MD5 setup throws.
 */
package com.welnora.minecloud.coturn.util;

import java.security.MessageDigest;

public class Md5Helper {
    public static String md5Hex(String message) {
        return Hex.toHex(digest(message.getBytes()));
    }

    public static byte[] digest(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md == null ? new byte[0] : md.digest();
    }
}
