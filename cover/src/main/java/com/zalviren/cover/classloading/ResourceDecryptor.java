/*
 * Opens one fixed bundled resource and returns a stream that decrypts it with AES/CBC/PKCS5Padding
 * using the static key. The CipherInputStream decrypts lazily, so the work happens as the caller
 * reads. The caller owns the stream and must close it.
 */
package com.zalviren.cover.classloading;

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

public class ResourceDecryptor {
  // Placeholder for the 16-byte AES key of the bundled resource.
  private static final byte[] key = new byte[16];

  @WillNotClose
  public static InputStream openEncryptedResource() {
    InputStream input =
        ResourceDecryptor.class.getResourceAsStream(
            "/com/diffblue/cover/instrumentation/4DCC9F78C60036464C20F36982E33872");
    // Null means the resource is not visible to this class's loader; it becomes a BaseException
    // instead.
    if (input == null) {
      throw new BaseException(
          new ResourceExtractionMessage(
              "/com/diffblue/cover/instrumentation/4DCC9F78C60036464C20F36982E33872"));
    }
    return decrypt(input);
  }

  @WillNotClose
  private static InputStream decrypt(InputStream input) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // For AES this is 16 bytes, the IV length CBC mode requires; any other length would make
      // init throw.
      int blockSize = cipher.getBlockSize();
      byte[] ivBytes = new byte[blockSize];
      IvParameterSpec iv = new IvParameterSpec(ivBytes);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
      return new CipherInputStream(input, cipher);
    } catch (GeneralSecurityException e) {
      // Covers both a missing cipher implementation and a rejected key or IV.
      throw new BaseException(
          new UnexpectedMessage("Failed to decode obfuscated resource", e));
    }
  }
}
