/*
 * Opens one fixed classpath resource and wraps it in a stream that decrypts it with AES in CBC
 * mode with PKCS5 padding as it is read. openResource finds the resource, fails with a
 * BaseException holding a ResourceExtractionMessage if it is absent, then passes the raw stream to
 * decrypt. The caller owns the returned stream and must close it.
 */
package com.zalviren.cover.fuzztest;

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

/**
 * This class provides access to an encrypted resource.
 */
public class EncryptedResources {

    /** Obfuscation key for encryption/decryption of resources */
    private static final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Provides an unencrypted input stream to an encrypted resource
     *
     * @return input stream
     */
    @WillNotClose
    public static InputStream openResource() {
        // The leading slash makes getResourceAsStream resolve the name from the classpath root
        // rather than from this class's package.
        String res = "/" + "com/diffblue/cover/fuzztest/0B2ADADED0A670E7ECC319744A05C62B";

        InputStream encryptedStream = EncryptedResources.class.getResourceAsStream(res);
        // getResourceAsStream returns null rather than throwing when the resource does not exist.
        if (encryptedStream == null) {
            throw new BaseException(new ResourceExtractionMessage(res));
        }
        // No data is read here, so problems with the encrypted content can only appear once the
        // caller starts reading.
        encryptedStream = decrypt(encryptedStream);
        return encryptedStream;
    }

    @WillNotClose
    private static InputStream decrypt(final InputStream encryptedStream) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is one cipher block long, 16 bytes for AES, and must match the IV used to
            // encrypt the resource, or the first block decrypts wrongly.
            byte[] iv = new byte[cipher.getBlockSize()];         // Not secret
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return new CipherInputStream(encryptedStream, cipher);
        } catch (GeneralSecurityException t) {
            // Checked crypto failures, such as a missing algorithm or a rejected key, become an
            // unchecked BaseException so callers need no throws clause.
            throw new BaseException(new UnexpectedMessage("Failed to decode obfuscated resource", t));
        }
    }
}
