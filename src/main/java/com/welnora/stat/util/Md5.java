/*
 * Computes the MD5 hash of a string's bytes in the platform default charset and passes the digest
 * to HexUtils.toHex to produce text.
 */
package com.welnora.stat.util;

import java.security.MessageDigest;

public class Md5 {

    public static String md5(String str) {
        return HexUtils.toHex(digest(str.getBytes()));
    }


    public static byte[] digest(byte[] input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty array stands for a failed digest lookup, so md5 never receives null here.
        return md == null ? new byte[0] : md.digest();
    }
}
