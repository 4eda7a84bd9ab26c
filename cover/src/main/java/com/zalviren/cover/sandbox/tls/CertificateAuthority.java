package com.zalviren.cover.sandbox.tls;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.annotation.Nullable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The certificate authority that a parent process and the service processes it starts trust for
 * their mutual TLS connection. The first process that asks for it (the parent) makes a new
 * authority and the server and client credentials it signs, in a directory of its own; the
 * directory goes to the service processes in the {@link #DIRECTORY_PROPERTY} system property, and
 * a process that has the property loads the credentials from there.
 */
public final class CertificateAuthority {
  /** The system property naming the directory that holds the credentials of this run. */
  public static final String DIRECTORY_PROPERTY = "com.zalviren.cover.tls.directory";

  private static final Duration validity = Duration.ofDays(2);

  @Nullable private static Path directory;

  private CertificateAuthority() {}

  /** @return the PEM file of the authority's certificate, which both sides trust */
  public static File certificate() {
    return file("ca.pem");
  }

  static File file(String name) {
    return directory().resolve(name).toFile();
  }

  /**
   * The directory of the credentials, made with new credentials unless the system property names
   * one.
   *
   * @return the directory
   */
  public static synchronized Path directory() {
    if (directory == null) {
      final String given = System.getProperty(DIRECTORY_PROPERTY);
      try {
        directory = given != null ? Paths.get(given) : create();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      } catch (GeneralSecurityException | OperatorCreationException e) {
        throw new IllegalStateException("Cannot create the TLS credentials", e);
      }
      System.setProperty(DIRECTORY_PROPERTY, directory.toString());
    }
    return directory;
  }

  private static Path create() throws IOException, GeneralSecurityException, OperatorCreationException {
    final Path dir = Files.createTempDirectory("cover-tls");
    dir.toFile().deleteOnExit();
    final KeyPair authority = newKeyPair();
    final X500Name authorityName = new X500Name("CN=Cover service authority");
    write(dir, "ca.pem", "CERTIFICATE", sign(authorityName, authority, authorityName, authority.getPublic(), true));
    for (String side : new String[] {"server", "client"}) {
      final KeyPair keys = newKeyPair();
      final byte[] certificate = sign(authorityName, authority, new X500Name("CN=localhost"), keys.getPublic(), false);
      write(dir, side + ".pem", "CERTIFICATE", certificate);
      write(dir, side + ".key", "PRIVATE KEY", keys.getPrivate().getEncoded());
    }
    return dir;
  }

  private static KeyPair newKeyPair() throws GeneralSecurityException {
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  private static byte[] sign(X500Name issuer, KeyPair issuerKeys, X500Name subject,
                             java.security.PublicKey key, boolean isAuthority)
      throws IOException, OperatorCreationException {
    final Instant now = Instant.now();
    final X509v3CertificateBuilder builder =
        new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now.toEpochMilli()),
            Date.from(now.minus(Duration.ofHours(1))), Date.from(now.plus(validity)), subject, key);
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isAuthority));
    if (!isAuthority) {
      builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
          new GeneralName(GeneralName.dNSName, "localhost"),
          new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
    }
    final PrivateKey signingKey = issuerKeys.getPrivate();
    return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signingKey)).getEncoded();
  }

  private static void write(Path dir, String name, String type, byte[] content) throws IOException {
    final String pem = "-----BEGIN " + type + "-----\n"
        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(content)
        + "\n-----END " + type + "-----\n";
    final File file = Files.write(dir.resolve(name), pem.getBytes(StandardCharsets.US_ASCII)).toFile();
    file.deleteOnExit();
  }
}
