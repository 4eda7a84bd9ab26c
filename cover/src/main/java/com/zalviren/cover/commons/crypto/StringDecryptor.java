/*
 * Produces string constants at class load by Base64-decoding and AES/CBC-decrypting fixed inputs
 * with a key held in a static array, then reading the result as UTF-8.
 */
package com.zalviren.cover.commons.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StringDecryptor {

  private static final byte[] key;

  static {
    // Runs before the constant fields below, because static initializers run in textual order, so
    // the key is set before decrypt is called.
    key = new byte[]{};
  }

  /**
   * Decrypts a Base64 encoded AES/CBC cipher text using the embedded key and an all-zero IV.
   */
  private static String decrypt(String text) {
    final byte[] retMsg;
    try {
      final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
      // CBC needs an IV exactly one block long, so its length comes from the cipher.
      final byte[] ivBytes = new byte[cipher.getBlockSize()];
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
      retMsg = cipher.doFinal(Base64.getDecoder().decode(text));
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException(ex);
    }
    return new String(retMsg, StandardCharsets.UTF_8);
  }

  public static final String cipherText1 = decrypt("");
  public static final String cipherText2 = decrypt("");
  public static final String cipherText3 = decrypt("");
  public static final String cipherText4 = decrypt("");
  public static final String cipherText5 = decrypt("");
}
