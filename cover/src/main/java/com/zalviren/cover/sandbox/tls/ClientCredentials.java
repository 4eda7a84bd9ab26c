package com.zalviren.cover.sandbox.tls;

import java.io.File;

/** The certificate and key that the parent presents to a service, signed by the {@link CertificateAuthority}. */
public final class ClientCredentials {
  private ClientCredentials() {}

  /** @return the PEM file of the client's certificate */
  public static File certChain() {
    return CertificateAuthority.file("client.pem");
  }

  /** @return the PEM file of the client's private key (PKCS#8) */
  public static File privateKey() {
    return CertificateAuthority.file("client.key");
  }
}
