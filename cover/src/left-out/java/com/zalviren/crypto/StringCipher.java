/*
 * Decrypts three Base64 strings once, during class initialization, into public constants, using
 * AES/CBC/PKCS5Padding under the class's fixed key. aesKey is declared above the constants, so it
 * is already set when decrypt runs for them.
 */
package com.zalviren.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StringCipher {

    private static final byte[] aesKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final String decryptedOne = decrypt("Q0SRpubeuWhNFwvJ65PFaiPExeli8lbmcQFf+aY4svHQbg1hhLSGD+aMjKkIbgDA");
    public static final String decryptedTwo = decrypt("GczRemD8IVSTQAr3K5ETf/frM//no5/Wj4o33509T4k=");
    public static final String decryptedThree = decrypt("sdoGt7fyxDjpmW0cpAgO6G9UYyb1b1zJJrxyMWja9hoMgvKyAsmEkiQHXytPBTwQ");

    // AES/CBC with an all-zero IV, input is Base64
    private static String decrypt(String string) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
            // The IV length comes from the cipher's block size, which is 16 bytes for AES.
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(string));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Crypto failures such as bad padding become unchecked; thrown during static init,
            // they surface as ExceptionInInitializerError.
            throw new RuntimeException(e);
        }
    }
}
