/*
 * Decrypts Base64-encoded AES-CBC strings once, while the class is first initialized, and keeps
 * two of the results as public constants while the other results are discarded. Every value passes
 * through the single private decrypt helper.
 */
package com.zalviren.cover.commons.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedStrings {
  private final static byte[] KEY = {};

  /**
   * Static initializers run in textual order, so this field is set before the static block below
   * runs.
   */
  public  final static String decryptedA = decrypt("");

  public  final static String decryptedP;

  static {
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    // Any decryption failure here aborts class initialization, so neither constant becomes
    // available.
    decryptedP = decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
    decrypt("");
  }

  /** Simple AES-CBC decryption for the provided string. */
  private static String decrypt(final String message) {
    final Cipher decipher;
    final byte[] result;
    try {
      decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      SecretKeySpec secretKey = new SecretKeySpec(KEY, "AES");
      // The IV is a new zero-filled array of one cipher block, so every message is decrypted with
      // the same IV.
      final byte[] iv = new byte[decipher.getBlockSize()];
      decipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
      // Malformed Base64 throws IllegalArgumentException, which the catch below does not wrap.
      result = decipher.doFinal(Base64.getDecoder().decode(message));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
    // The plaintext bytes are read as UTF-8.
    return new String(result, StandardCharsets.UTF_8);
  }

}
