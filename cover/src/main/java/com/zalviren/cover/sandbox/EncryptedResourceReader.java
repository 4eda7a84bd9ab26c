/*
 * Opens a resource bundled on the classpath and returns a stream that decrypts it with AES in CBC
 * mode as it is read. openDecrypted locates the resource and passes it to decrypt, which builds
 * and initializes the cipher. The caller receives the stream open and must close it; closing the
 * returned CipherInputStream also closes the underlying resource stream.
 */
package com.zalviren.cover.sandbox;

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

public class EncryptedResourceReader {
    // placeholder: the 16-byte AES key for the bundled resource
    private static final byte[] aesKey = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    @WillNotClose
    public static InputStream openDecrypted() {
        // The leading slash makes getResourceAsStream resolve the path from the classpath root
        // rather than from this class's package.
        final String filename = "/com/diffblue/cover/sandbox/85C16D9AC89A3CCA903DB3F6DDA2D77B";
        final InputStream inputStream = EncryptedResourceReader.class.getResourceAsStream(filename);
        // getResourceAsStream returns null instead of throwing when the resource is absent, so
        // that case is turned into a BaseException carrying the path.
        if (inputStream == null) {
            throw new BaseException(new ResourceExtractionMessage(filename));
        }
        return decrypt(inputStream);
    }

    @WillNotClose
    private static InputStream decrypt(InputStream encryptedStream) {
        try {
            // With PKCS5Padding the padding is stripped from the final block, so the decrypted
            // output is 1 to 16 bytes shorter than the encrypted input.
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV length follows the cipher's block size, which is 16 bytes for AES.
            final byte[] iv = new byte[cipher.getBlockSize()];
            final IvParameterSpec iVParameterSpec = new IvParameterSpec(iv);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iVParameterSpec);
            // Decryption happens only as the caller reads, so problems in the data are not
            // detected here; the catch below covers only cipher lookup and initialization.
            return new CipherInputStream(encryptedStream, cipher);
        } catch (GeneralSecurityException e) {
            throw new BaseException(
                    new UnexpectedMessage("Failed to decode obfuscated resource", e)
            );
        }
    }
}
