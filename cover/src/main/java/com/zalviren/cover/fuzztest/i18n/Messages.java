/*
 * Holds message strings stored as Base64 text of AES/CBC/PKCS5 ciphertext, each decrypted to a
 * UTF-8 string while the class initialises. A decryption failure becomes a RuntimeException during
 * static initialisation, which the JVM reports as an ExceptionInInitializerError.
 */
package com.zalviren.cover.fuzztest.i18n;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted message strings, decrypted when the class is loaded.
 */
public class Messages {

    /** Obfuscation key for encryption/decryption of messages */
    private static final byte[] KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static String decrypt(String str) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(KEY, "AES");
            byte[] iv = new byte[aes.getBlockSize()]; // Not secret
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            aes.init(Cipher.DECRYPT_MODE, secretKey, ivParam);
            // doFinal decrypts the whole decoded ciphertext at once and strips the padding.
            // Malformed Base64 throws IllegalArgumentException from decode, which this catch does
            // not handle.
            byte[] result = aes.doFinal(Base64.getDecoder().decode(str));
            return new String(result, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException t) {
            throw new RuntimeException(t);
        }
    }

	public static final String failed_to_close_user_classloader = decrypt("p/VHWqqejDgOheXH9KvhMtuQ0gMbi7E1q8LczdW7Oa1mnBZWctQQw+jLLKX7ZYso");

	public static final String failed_to_initialise_byte_buddy = decrypt("0hg8EJFB5rCon4uQaTPpeyhIzUX7RoQJNsmHv1IybCnwCm4PTjrAnA0oF3XBitgc");

}
