/*
 * Turns user-facing texts stored as Base64 AES/CBC ciphertext back into UTF-8 strings. Each public
 * constant calls decodeString while the class initialises, so a failed decryption surfaces as an
 * error on first use of Messages rather than when a message is read.
 */
package com.zalviren.cover.commons.i18n;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String literals intended for the user, stored encrypted.
 */
public class Messages {

  private static final byte[] KEY = {};

  /**
   * Decrypt an encoded message back into a string.
   *
   * @param in base64 encoded encrypted string.
   * @return regular String instance.
   */
  public static String decodeString(String in) {
    byte[] out;
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      Key keySpec = new SecretKeySpec(KEY, "AES");
      // CBC needs an IV exactly one cipher block long, so the array is sized from the cipher
      // rather than a fixed constant.
      byte[] ivByte = new byte[c.getBlockSize()];
      AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivByte);
      c.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);

      // doFinal decrypts and strips PKCS5 padding; a padding or key mismatch throws a
      // GeneralSecurityException that is rethrown unchecked, while malformed Base64 throws
      // IllegalArgumentException from the decoder and passes through uncaught.
      out = c.doFinal(Base64.getDecoder().decode(in));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
    return new String(out, StandardCharsets.UTF_8);
  }

  public static final String diffblue_was_unable_to_find_test =
      decodeString("");
  public static final String reason_code_success = decodeString("");
  public static final String reason_code_success_message =
      decodeString("");
  public static final String validation_code_success = decodeString("");
  public static final String validation_code_success_message = decodeString("");
}
