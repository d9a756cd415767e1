/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and PKCS5 padding, using either a raw key
 * from the caller or a built-in Base64-encoded default key. Each call builds its own SecretKeySpec
 * and Cipher, so calls share no cipher state. The default-key variants only delegate to encrypt
 * and decrypt.
 */
package com.welnora.minecloud.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    private final static String ALGORITHM_AES = "AES";
    private final static String CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final static String DEFAULT_KEY_BASE64 = "uwsKGcNlLc2MdriuaBTmzg==";

    /**
     * Decodes into a new array on each call, so a caller may change the returned key without
     * affecting later calls.
     */
    public static byte[] getDefaultKey() {
        return Base64.decode(DEFAULT_KEY_BASE64, Base64.DEFAULT);
    }

    private static byte[] keyFromString(String keyStr) {
        if (TextUtils.isEmpty(keyStr)) {
            return getDefaultKey();
        }
        byte[] strKey = keyStr.getBytes();
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            if (i < strKey.length) {
                key[i] = strKey[i];
            } else {
                key[i] = '-';
            }
        }
        return key;
    }

    /**
     * Generates a 128-bit AES key from a SecureRandom seeded with the given bytes.
     */
    static byte[] generateAesKey(byte[] randomBytes) throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM_AES);
        kgen.init(128, new SecureRandom(randomBytes));
        SecretKey skey = kgen.generateKey();
        // For the 128-bit size requested above, getEncoded yields 16 raw bytes, which can be
        // passed straight to encrypt and decrypt as keyBytes.
        return skey.getEncoded();
    }

    public static byte[] encrypt(byte[] data, byte[] keyBytes)
            throws InvalidKeyException
            , NoSuchAlgorithmException
            , BadPaddingException
            , IllegalBlockSizeException
            , NoSuchPaddingException
    {
        // keyBytes must be 16, 24 or 32 bytes long, or cipher.init fails with InvalidKeyException.
        // A null or empty array is rejected earlier, by the SecretKeySpec constructor.
        SecretKeySpec key = new SecretKeySpec(keyBytes, ALGORITHM_AES);

        //加密解密算法/加密模式/填充方式
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        //ENCRYPT_MODE用于将 Cipher 初始化为加密模式的常量
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 padding always adds 1 to 16 bytes, so the output length is the next multiple of 16
        // above the input length: 20 bytes give 32, 16 give 32, and empty input gives 16.
        return cipher.doFinal(data);
    }

    public static byte[] encryptWithDefaultKey(byte[] data)
            throws InvalidKeyException
            , NoSuchAlgorithmException
            , BadPaddingException
            , IllegalBlockSizeException
            , NoSuchPaddingException
    {
        return encrypt(data, getDefaultKey());
    }

    public static byte[] decrypt(byte[] data, byte[] keyBytes)
            throws InvalidKeyException
            , NoSuchAlgorithmException
            , BadPaddingException
            , IllegalBlockSizeException
            , NoSuchPaddingException
    {
        SecretKeySpec key = new SecretKeySpec(keyBytes, ALGORITHM_AES);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        //DECRYPT_MODE:用于将 Cipher 初始化为解密模式的常量
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Input whose length is not a multiple of 16 fails with IllegalBlockSizeException. A key
        // other than the one used to encrypt usually surfaces as BadPaddingException when the
        // padding check fails.
        return cipher.doFinal(data);
    }

    public static byte[] decryptWithDefaultKey(byte[] data)
            throws InvalidKeyException
            , NoSuchAlgorithmException
            , BadPaddingException
            , IllegalBlockSizeException
            , NoSuchPaddingException
    {
        return decrypt(data, getDefaultKey());
    }

}
