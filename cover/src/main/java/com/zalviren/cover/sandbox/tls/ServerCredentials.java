package com.zalviren.cover.sandbox.tls;

import java.io.File;

/** The certificate and key that a service process presents, signed by the {@link CertificateAuthority}. */
public final class ServerCredentials {
  private ServerCredentials() {}

  /** @return the PEM file of the server's certificate */
  public static File certChain() {
    return CertificateAuthority.file("server.pem");
  }

  /** @return the PEM file of the server's private key (PKCS#8) */
  public static File privateKey() {
    return CertificateAuthority.file("server.key");
  }
}
