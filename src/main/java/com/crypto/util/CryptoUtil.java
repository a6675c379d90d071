/*
 * Produces one self-contained array per call: a decrypter takes the first 16 bytes as the IV and
 * the rest as padded ciphertext.
 */
package com.crypto.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts exported tweaks: AES-256/CBC under the SHA-256 of the key string, the random 16-byte IV
 * written before the ciphertext so that the same key string decrypts the file.
 */
public class CryptoUtil {

    /**
     * Output is 16 bytes plus the data rounded up by PKCS5 padding to the next multiple of 16: 20
     * bytes of data give 16 + 32 = 48, and empty data still gives one padding block, 32 bytes in
     * all.
     */
    public static byte[] encrypt(byte[] data, String key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call makes two encryptions of the same data differ.
        new SecureRandom().nextBytes(iv);
        // The digest is always 32 bytes, whatever the key string's length, which selects AES-256;
        // a null key throws here.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // copyOf zero-fills up to the full length, keeping the IV at the front for the ciphertext
        // to follow.
        byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }
}
