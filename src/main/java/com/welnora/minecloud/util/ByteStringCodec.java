package com.welnora.minecloud.util;

/**
 * Bytes as lower-case hex text and back (digests, and file names that must hold any key).
 */
public class ByteStringCodec {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteStringCodec() {
    }

    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    public static String bytesToHex(byte[] bytes) {
        return encode(bytes);
    }

    /**
     * Null for text that is not hex of whole bytes.
     */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
