/*
 * Opens three bundled classpath resources as streams that decrypt them with AES in CBC mode with
 * PKCS5 padding. Each open method looks up a fixed resource path and throws a BaseException naming
 * that path when it is absent. Otherwise it passes the raw stream to decrypt, which wraps it
 * without reading any bytes. The caller owns the returned stream and must close it.
 */
package com.zalviren.cover.crypto;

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
    /**
     * A 16-byte key selects AES-128, and every resource is decrypted with this same key.
     */
    private static final byte[] KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @WillNotClose
    public static InputStream openJavaClientResource() {
        InputStream resource = ResourceDecryptor.class.getResourceAsStream("/com/diffblue/cover/client/java/95B88BBCC5C1EE0214D6D71063A7E1A2");
        // getResourceAsStream returns null when the resource is not on the classpath, so this
        // check turns that case into a reported error.
        if (resource == null) {
            throw new BaseException(new ResourceExtractionMessage("/com/diffblue/cover/client/java/95B88BBCC5C1EE0214D6D71063A7E1A2"));
        }
        return decrypt(resource);
    }

    @WillNotClose
    public static InputStream openAgentResource() {
        InputStream resource = ResourceDecryptor.class.getResourceAsStream("/com/diffblue/cover/client/java/1B618234E01C645A0043F110AB72A2BD");
        if (resource == null) {
            throw new BaseException(new ResourceExtractionMessage("/com/diffblue/cover/client/java/1B618234E01C645A0043F110AB72A2BD"));
        }
        return decrypt(resource);
    }

    @WillNotClose
    public static InputStream openRunnerResource() {
        InputStream resource = ResourceDecryptor.class.getResourceAsStream("/com/diffblue/cover/client/java/EDDA55669F189FB1948FEC9EB2AEDD31");
        if (resource == null) {
            throw new BaseException(new ResourceExtractionMessage("/com/diffblue/cover/client/java/EDDA55669F189FB1948FEC9EB2AEDD31"));
        }
        return decrypt(resource);
    }

    @WillNotClose
    private static InputStream decrypt(InputStream encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A new Java array is zero-filled, so the IV is one AES block of zeros for every
            // resource.
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec iv_spec = new IvParameterSpec(iv);
            SecretKeySpec skey = new SecretKeySpec(KEY, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skey, iv_spec);
            // Bytes are decrypted only as the caller reads, and closing the returned stream also
            // closes the resource stream.
            return new CipherInputStream(encrypted, cipher);
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException covers an unavailable cipher or a rejected key or IV, which
            // are wrapped as an unexpected internal error.
            throw new BaseException(new UnexpectedMessage("Failed to decode obfuscated resource", e));
        }
    }
}
