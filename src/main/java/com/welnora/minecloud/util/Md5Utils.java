/*
 * Computes MD5 digests of strings, byte arrays and streams and turns them into text with
 * ByteStringCodec. md5Permuted hashes twice, with four characters swapped in between. Failures are
 * logged and surface as "" from md5Hex, or as null from the byte and stream methods.
 */
package com.welnora.minecloud.util;

import android.text.TextUtils;

import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
    public static final int HASH_LENGTH = 32;

    /**
     * 返回md5字符串
     */
    public static String md5Hex(String text) {
        // "" is returned when hashing or encoding fails. text.getBytes uses the platform default
        // charset, so non-ASCII text hashes differently under another default.
        String mdstr = "";
        try {
            byte[] mdbytes = computeMd5Digest(text.getBytes());
            mdstr = ByteStringCodec.encode(mdbytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mdstr;
    }

    public static String md5HexOfStream(InputStream input) {
        byte[] mdbytes = computeMd5(input);

        if (mdbytes == null) {
            return null;
        }

        String mdstr = ByteStringCodec.encode(mdbytes);
        return mdstr;
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it on every path, so it cannot be read
     * again afterwards.
     */
    public static byte[] computeMd5(InputStream input) {
        byte[] mdbytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            int read = -1;
            byte[] b = new byte[8192];
            while ((read = input.read(b)) != -1) {
                md.update(b, 0, read);
            }
            input.close();

            mdbytes = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception ignored) {
            }
        }

        return mdbytes;
    }

    public static byte[] computeMd5Digest(byte[] input) {
        byte[] mdbytes = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input);

            mdbytes = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mdbytes;
    }

    /**
     * Returns "" for null or empty input. Otherwise it hashes md5, swaps characters 2 and 8 and
     * characters 17 and 27 of that hash, and hashes the result again.
     */
    public static String md5Permuted(String md5) {
        if (TextUtils.isEmpty(md5))
            return "";

        // trans [2 8 17 27]
        String origin = md5Hex(md5);
        StringBuilder sb = new StringBuilder(origin);
        char _2 = sb.charAt(2);
        char _8 = sb.charAt(8);
        char _17 = sb.charAt(17);
        char _27 = sb.charAt(27);

        // Deleting from the highest index down keeps the lower indices valid, and inserting from
        // the lowest up puts each character back at an original index, so the net effect is the
        // two swaps. This relies on the first hash having at least 28 characters.
        sb.deleteCharAt(27);
        sb.deleteCharAt(17);
        sb.deleteCharAt(8);
        sb.deleteCharAt(2);

        sb.insert(2, _8);
        sb.insert(8, _2);
        sb.insert(17, _27);
        sb.insert(27, _17);

        String store = Md5Utils.md5Hex(sb.toString());
        return store;
    }

}
