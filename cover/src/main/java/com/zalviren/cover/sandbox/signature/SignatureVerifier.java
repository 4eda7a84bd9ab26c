package com.zalviren.cover.sandbox.signature;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks the signature of the program's code: valid only when the jar that this class comes from
 * is signed and every class in it carries a signature that verifies.
 */
public final class SignatureVerifier {
  private static final SignatureVerifier instance = new SignatureVerifier();

  private SignatureVerifier() {}

  public static SignatureVerifier getInstance() {
    return instance;
  }

  /** @return whether the program's jar is signed and its signatures verify */
  public boolean verify() {
    final CodeSource source = SignatureVerifier.class.getProtectionDomain().getCodeSource();
    if (source == null) {
      return false;
    }
    try {
      final Path location = Paths.get(source.getLocation().toURI());
      if (!Files.isRegularFile(location)) {
        return false;
      }
      try (JarFile jar = new JarFile(location.toFile(), true)) {
        boolean signed = false;
        final byte[] buffer = new byte[8192];
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
          final JarEntry entry = entries.nextElement();
          if (!entry.getName().endsWith(".class")) {
            continue;
          }
          // The signers are known once the entry has been read; a bad signature throws here.
          try (InputStream in = jar.getInputStream(entry)) {
            while (in.read(buffer) != -1) {
              // read to the end
            }
          }
          if (entry.getCodeSigners() == null) {
            return false;
          }
          signed = true;
        }
        return signed;
      }
    } catch (IOException | SecurityException | URISyntaxException e) {
      return false;
    }
  }
}
