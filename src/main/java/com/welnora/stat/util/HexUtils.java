/*
 * Turns a byte array into a lower-case hex string.
 */
package com.welnora.stat.util;

public class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks drop the sign of negative bytes: byte -1 gives index 15 twice, which is
            // "ff".
            builder.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return builder.toString();
    }
}
