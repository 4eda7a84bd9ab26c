/*
 * Opens two classpath resources and wraps each in a stream that decrypts it with AES in CBC mode
 * with PKCS5 padding. Both public openers look up a fixed path relative to this class, throw a
 * BaseException carrying a ResourceExtractionMessage when the resource is absent, and pass the raw
 * stream to the shared decrypt step.
 */
package com.zalviren.cover.commons;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.ResourceExtractionMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.annotation.WillNotClose;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Opens resources that are stored AES-encrypted. */
public class EncryptedResources {

  private static final byte[] key = {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };

  /**
   * The returned stream wraps the raw resource stream, so the caller owns it and must close it;
   * closing a CipherInputStream also closes the stream beneath it.
   */
  @WillNotClose
  public static InputStream openPrimary() {
    String resource = "/com/diffblue/cover/commons/C8219F88E74901C8B2B79F9B153DEC2F";
    InputStream inputStream = EncryptedResources.class.getResourceAsStream(resource);
    if (inputStream == null) {
      throw new BaseException(new ResourceExtractionMessage(resource));
    }
    return decrypt(inputStream);
  }

  @WillNotClose
  public static InputStream openSecondary() {
    String resource = "/com/diffblue/cover/commons/4A90C85DBCF206AAD8917DD4441F7193";
    InputStream inputStream = EncryptedResources.class.getResourceAsStream(resource);
    if (inputStream == null) {
      throw new BaseException(new ResourceExtractionMessage(resource));
    }
    return decrypt(inputStream);
  }

  @WillNotClose
  private static InputStream decrypt(InputStream inputStream) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

      // The IV is a newly allocated array one cipher block long, 16 bytes for AES, so the
      // resources must have been encrypted with that same IV.
      byte[] iv = new byte[cipher.getBlockSize()];
      IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

      SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

      // No bytes are read here; decryption happens only as the caller reads from the returned
      // stream.
      return new CipherInputStream(inputStream, cipher);
    } catch (GeneralSecurityException e) {
      throw new BaseException(new UnexpectedMessage("Failed to decode obfuscated resource", e));
    }
  }
}
