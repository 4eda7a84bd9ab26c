package com.zalviren.cover.licensing.api;

import com.zalviren.cover.licensing.model.LicenseCapability;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The licence of this installation: set up, activated and checked before any work, and consulted
 * for the features and consumptions it grants. A failure is a BaseException with a licensing
 * message.
 */
public interface LicenseService extends AutoCloseable {
  void initialize();

  /** Sets up with a proxy and the TLS settings to reach the licence server through. */
  void initialize(String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
      SSLSocketFactory socketFactory, X509TrustManager trustManager,
      HostnameVerifier hostnameVerifier);

  /** Activates the given licence key. */
  void activate(String licenseKey);

  /** Fetches and activates a community licence key for this machine; returns the key. */
  @Nullable
  String activateCeKey();

  /** Checks the current licence; throws when it is not valid. */
  void checkLicense();

  Optional<Integer> getRemainingConsumption(LicenseCapability capability);

  boolean isFeatureAvailable(LicenseCapability capability);

  void consume(LicenseCapability capability);

  void useConsumption(LicenseCapability capability, int expectedConsumption);

  void flushConsumption(LicenseCapability capability);

  Optional<Integer> getMaxActivations(LicenseCapability capability);

  boolean supportsMode(LicenseCapability capability);

  void setLimit(LicenseCapability capability, int limit);

  @Nullable
  String getHardwareId();

  void consumeFeature(LicenseCapability capability);

  void releaseFeature(LicenseCapability capability);

  @Override
  void close();
}
