package com.licensespring;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): the settings of a
 * {@link LicenseManager}. Only the settings the program sets are here.
 */
public final class LicenseSpringConfiguration {
  private final ClientConfigurationBuilder settings;

  private LicenseSpringConfiguration(ClientConfigurationBuilder settings) {
    this.settings = settings;
  }

  public static ClientConfigurationBuilder builder() {
    return new ClientConfigurationBuilder();
  }

  public String getLicenseFilePath() {
    return settings.licenseFilePath;
  }

  public boolean isOfflineMode() {
    return settings.offlineMode;
  }

  public IdentityProvider getIdentityProvider() {
    return settings.identityProvider;
  }

  /** Collects the settings; every setter returns the builder. */
  public static final class ClientConfigurationBuilder {
    private String licenseFilePath;
    private boolean offlineMode;
    private IdentityProvider identityProvider;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPass;
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;

    public ClientConfigurationBuilder licenseFilePath(String licenseFilePath) {
      this.licenseFilePath = licenseFilePath;
      return this;
    }

    public ClientConfigurationBuilder offlineMode(boolean offlineMode) {
      this.offlineMode = offlineMode;
      return this;
    }

    public ClientConfigurationBuilder identityProvider(IdentityProvider identityProvider) {
      this.identityProvider = identityProvider;
      return this;
    }

    public ClientConfigurationBuilder proxyHost(String proxyHost) {
      this.proxyHost = proxyHost;
      return this;
    }

    public ClientConfigurationBuilder proxyPort(int proxyPort) {
      this.proxyPort = proxyPort;
      return this;
    }

    public ClientConfigurationBuilder proxyUser(String proxyUser) {
      this.proxyUser = proxyUser;
      return this;
    }

    public ClientConfigurationBuilder proxyPass(String proxyPass) {
      this.proxyPass = proxyPass;
      return this;
    }

    public ClientConfigurationBuilder sslSocketFactory(
        SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
      this.sslSocketFactory = sslSocketFactory;
      this.trustManager = trustManager;
      return this;
    }

    public ClientConfigurationBuilder hostnameVerifier(HostnameVerifier hostnameVerifier) {
      this.hostnameVerifier = hostnameVerifier;
      return this;
    }

    public LicenseSpringConfiguration build() {
      return new LicenseSpringConfiguration(this);
    }
  }
}
