package com.zalviren.cover.licensing.spring;

import com.zalviren.cover.analytics.reporting.TelemetryEvents;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.licensing.LicenseFiles;
import com.zalviren.cover.licensing.api.LicenseService;
import com.zalviren.cover.licensing.model.LicenseCapability;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.licensing.LicenseFileNotFoundMessage;
import com.zalviren.cover.message.licensing.OfflineModeInvalidStateMessage;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.LicenseSpringConfiguration;
import com.licensespring.model.LicenseFeature;
import com.licensespring.model.LicenseIdentity;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * A licence service on the licence SDK's {@link LicenseManager}: it configures the manager with the
 * licence directory, mode and identity, activates keys and finds the features of the current
 * licence. Every SDK failure becomes a BaseException with a licensing message through
 * {@link LicenseExceptionHandler}. The subclasses are the online and the offline strategy; what only
 * one of them overrides has the other's behaviour here.
 */
public abstract class LicenseSpringManager implements LicenseService {
  private static final Logger logger = LoggerFactory.getLogger(LicenseSpringManager.class);

  protected final TelemetrySink analytics;
  protected final LicenseExceptionHandler errorHandler;
  protected final MessageFormatter errorMessageResolver;
  private final boolean offlineMode;
  private final IdentityProvider identityProvider;
  private LicenseManager licenseManager = LicenseManager.getInstance();

  LicenseSpringManager(TelemetrySink analytics, boolean offlineMode,
      IdentityProvider identityProvider, MessageFormatter errorMessageResolver) {
    this.analytics = analytics;
    this.offlineMode = offlineMode;
    this.identityProvider = identityProvider;
    this.errorMessageResolver = errorMessageResolver;
    this.errorHandler = new LicenseExceptionHandler(licenseManager);
    errorHandler.setLicenseFilePath(LicenseFiles.getLicensePath());
  }

  /** The name of this strategy in the log. */
  protected abstract String getLicenseManagerType();

  final LicenseSpringConfiguration.ClientConfigurationBuilder createConfigurationBuilder() {
    return LicenseConfigurations.createBaseConfiguration();
  }

  static LicenseSpringConfiguration.ClientConfigurationBuilder applySslSettings(
      LicenseSpringConfiguration.ClientConfigurationBuilder builder, SSLSocketFactory socketFactory,
      X509TrustManager trustManager, HostnameVerifier hostnameVerifier) {
    return builder.sslSocketFactory(socketFactory, trustManager).hostnameVerifier(hostnameVerifier);
  }

  /** Configures the manager with this strategy's mode and identity; it loads the stored licence. */
  void configure(LicenseManager licenseManager,
      LicenseSpringConfiguration.ClientConfigurationBuilder builder) {
    logger.debug("Configuring {}", getLicenseManagerType());
    this.licenseManager = licenseManager;
    SafeExecutor.run(() -> {
      licenseManager.initialize(
          builder.offlineMode(offlineMode).identityProvider(identityProvider).build());
      return null;
    }, errorHandler::execute, null);
  }

  @Override
  public void activate(String licenseKey) {
    SafeExecutor.run(() -> licenseManager.activateLicense(new LicenseIdentity(licenseKey)),
        errorHandler::execute, null);
    analytics.send(TelemetryEvents.createEventFromPairs(
        "License Key Activation Success", "License Key", licenseKey));
  }

  @Nullable
  final License getCurrentLicense() {
    return licenseManager.getCurrent();
  }

  /** The licence's key and identity; there must be a current licence. */
  final LicenseIdentity getLicenseInfo() {
    return getCurrentLicense().getIdentity();
  }

  /** The feature of the current licence; without a licence the product is not licensed. */
  final Optional<LicenseFeature> findFeature(LicenseCapability capability) {
    License license = getCurrentLicense();
    if (license == null) {
      throw new BaseException(new LicenseFileNotFoundMessage());
    }
    return LicenseSpringSupport.findFeature(license, capability);
  }

  final boolean hasFeature(LicenseCapability capability) {
    return findFeature(capability).isPresent();
  }

  /** Without a licence server to reach, the proxy settings are not needed. */
  @Override
  public void initialize(String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
      SSLSocketFactory socketFactory, X509TrustManager trustManager,
      HostnameVerifier hostnameVerifier) {
    initialize();
  }

  /** A community key is fetched from the licensing server, which offline use does not reach. */
  @Nullable
  @Override
  public String activateCeKey() {
    throw new BaseException(new OfflineModeInvalidStateMessage(LicenseFiles.getLicensePath()));
  }

  @Override
  public Optional<Integer> getRemainingConsumption(LicenseCapability capability) {
    return SafeExecutor.run(() -> findFeature(capability)
        .map(feature -> feature.getMaxConsumption() - feature.getTotalConsumptions()),
        errorHandler::execute, null);
  }

  @Override
  public boolean isFeatureAvailable(LicenseCapability capability) {
    return SafeExecutor.run(() -> hasFeature(capability), errorHandler::execute, null);
  }

  /** Consumptions are counted by the licence server only. */
  @Override
  public void consume(LicenseCapability capability) {}

  @Override
  public void useConsumption(LicenseCapability capability, int expectedConsumption) {}

  @Override
  public void flushConsumption(LicenseCapability capability) {}

  @Override
  public Optional<Integer> getMaxActivations(LicenseCapability capability) {
    return Optional.ofNullable(getCurrentLicense()).map(License::getMaxActivations);
  }

  @Override
  public boolean supportsMode(LicenseCapability capability) {
    return isFeatureAvailable(capability);
  }

  /** The limits of a feature are set on the licence server. */
  @Override
  public void setLimit(LicenseCapability capability, int limit) {}

  @Nullable
  @Override
  public String getHardwareId() {
    return identityProvider.getKey();
  }

  @Override
  public void consumeFeature(LicenseCapability capability) {
    useConsumption(capability, 1);
  }

  @Override
  public void releaseFeature(LicenseCapability capability) {
    flushConsumption(capability);
  }

  /** Drops the manager, so that a later configure starts from no licence. */
  @Override
  public void close() {
    LicenseSpringSupport.resetLicenseManager();
  }
}
