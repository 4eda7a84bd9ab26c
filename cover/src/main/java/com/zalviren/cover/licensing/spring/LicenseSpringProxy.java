/*
 * Tracks a license's feature consumption with a local reservation count, so most uses of a
 * capability cost no server call. consume and useConsumption reserve blocks of units through
 * reserveConsumption, which reports them to the licensing service at once; useConsumption then
 * draws from pendingConsumption, and flushConsumption hands unused units back as a negative
 * increase. getRemainingConsumption adds the pending units back into what is left, and
 * isFeatureAvailable and the reservation methods rely on that figure. configure installs a
 * shutdown hook that flushes pending units for CREATE_TESTS on JVM exit, and close removes it.
 * Most server calls run through SafeExecutor with errors routed to errorHandler, and several
 * callers swallow the resulting BaseException.
 */
package com.zalviren.cover.licensing.spring;

import com.zalviren.cover.analytics.reporting.TelemetryEvents;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.message.licensing.OfflineLicenseNotActivatedMessage;
import com.zalviren.cover.licensing.LicenseFiles;
import com.zalviren.cover.licensing.model.LicenseCapability;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.LicenseSpringConfiguration;
import com.licensespring.identity.HardwareIdStrategy;
import com.licensespring.model.LicenseFeature;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * LicenseSpring handling that reserves feature consumptions locally and
 * synchronises them with the licensing server.
 */
public class LicenseSpringProxy extends LicenseSpringManager {
  /**
   * Marker attached to the info log written during community key activation.
   */
  private final Marker marker2 = LoggerFactory.getMarker();
  private static final Logger logger = LoggerFactory
      .getLogger(LicenseSpringProxy.class);
  /**
   * Non-null exactly while a hook registered by this instance is installed, which stops configure
   * from adding a second hook and tells close whether there is one to remove.
   */
  private Thread shutdownHook;

  /** Number of reserved consumptions that are not yet used up */
  private int pendingConsumption;

  public LicenseSpringProxy(TelemetrySink analytics,
      MessageFormatter errorMessageResolver) {
    // Defaults the identity provider to HardwareIdStrategy.NO_DISK_HARDWARE_ID.
    this(analytics, HardwareIdStrategy.NO_DISK_HARDWARE_ID,
        errorMessageResolver);
  }

  public LicenseSpringProxy(TelemetrySink analytics,
      IdentityProvider identityProvider,
      MessageFormatter errorMessageResolver) {
    super(analytics, false, identityProvider, errorMessageResolver);
  }

  @Override
  protected final String getLicenseManagerType() {
    return "LicenseSpringProxy";
  }

  @Override
  public final void initialize() {
    configure(LicenseManager.getInstance(), createConfigurationBuilder());
  }

  @Override
  public final void initialize(String proxyHost, int proxyPort,
      String proxyUser, String proxyPassword, SSLSocketFactory socketFactory,
      X509TrustManager trustManager, HostnameVerifier hostnameVerifier) {
    // Proxy settings are layered onto the base configuration before the SSL settings are applied
    // by applySslSettings.
    LicenseSpringConfiguration.ClientConfigurationBuilder builder = LicenseConfigurations
        .createBaseConfiguration().proxyHost(proxyHost).proxyPort(proxyPort)
        .proxyUser(proxyUser).proxyPass(proxyPassword);
    configure(LicenseManager.getInstance(), applySslSettings(builder,
        socketFactory, trustManager, hostnameVerifier));
  }

  @Override
  final void configure(LicenseManager licenseManager,
      LicenseSpringConfiguration.ClientConfigurationBuilder builder) {
    super.configure(licenseManager, builder);
    // Runs after the parent configuration so the consumption-flushing shutdown hook is only
    // registered once a manager is configured; repeated calls keep a single hook.
    isOfflineModeAllowed();
  }

  @Override
  public void close() {
    super.close();
    // Removing the hook here keeps the JVM from flushing through a closed manager at exit.
    if (shutdownHook != null) {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
      shutdownHook = null;
      logShutdownEvent("Shutdown hook removed");
    }
  }

  @Override
  public final void checkLicense() {
    SafeExecutor.run(() -> {
      License license;
      // With a current license, local consumptions are pushed to the server before the check; with
      // none, an offline license file that exists means it was never activated, which is reported
      // through errorHandler. Without either, nothing happens.
      if ((license = getCurrentLicense()) != null) {
        reportNonEnterpriseUse();
        LicenseManager.getInstance().checkLicense(license);
      } else if (Files.exists(LicenseFiles.getOfflineLicenseFile())) {
        throw new BaseException(new OfflineLicenseNotActivatedMessage());
      }
      return null;
    }, errorHandler::execute, null);
  }

  @Override
  public final @Nullable String activateCeKey() {
    // The caller's logging context is captured up front so the task can reinstate it wherever
    // SafeExecutor runs it.
    final Map<String, String> contextMap = MDC.getCopyOfContextMap();
    final Callable<String> task = () -> {
      if (contextMap != null) {
        MDC.setContextMap(contextMap);
      }
      PhaseTracker.setPhase(Phase.LICENSING_PHASE);
      final Path licensePath = LicenseSpringSupport.createLicenseDir();
      LicensingNetwork.logPermissions(licensePath);
      // The key is taken from the disk-free hardware identity and used to fetch the community
      // license, which is then activated and returned; on failure the handler decides the outcome.
      final String licenseKey = HardwareIdStrategy.NO_DISK_HARDWARE_ID
          .getKey();
      final String licenseFile = new CommunityKeyFetcher(licenseKey)
          .fetchKey();
      logger.info(marker2, "activating CE License Key");
      super.activate(licenseFile);
      return licenseFile;
    };
    return SafeExecutor.run(task, errorHandler::execute, null);
  }

  @Override
  public final Optional<Integer> getRemainingConsumption(
      LicenseCapability capability) {
    // The maximum comes from the feature definition; the current count is the server total plus
    // not-yet-synced local units, minus units reserved but not used, because those are already
    // counted on the server. Example: max 100, total 40, local 5, pending 8 gives current 37 and a
    // result of 63. An unknown feature or a failure gives empty.
    final Optional<Integer> maximum = SafeExecutor
        .run(() -> findFeature(capability)
            .map(LicenseFeature::getMaxConsumption), errorHandler::execute,
            null);
    final Optional<Integer> current = SafeExecutor.run(() -> {
      final Optional<LicenseFeature> currentFeature = findFeature(
          capability);
      if (currentFeature.isPresent()) {
        int localConsumption = getCurrentLicense()
            .getLocalFeatureConsumptions()
            .getOrDefault(capability.getCode(), 0);
        return Optional.of(
            currentFeature.get().getTotalConsumptions() + localConsumption
                - pendingConsumption);
      } else {
        return Optional.empty();
      }
    }, errorHandler::execute, null);
    if (maximum.isPresent() && current.isPresent()) {
      // report negative consumption
      current.filter(remaining -> remaining < 0).ifPresent(remaining -> {
        final License license = getCurrentLicense();
        this.analytics.send(TelemetryEvents
            .createEventFromPairs("License consumption warning", "License Key",
                license != null ? license.getIdentity().getLicenseKey()
                    : "Unknown",
                "Current consumption", String.valueOf(remaining),
                "Maximum consumption", String.valueOf(maximum.get()),
                "Warning reason", "License consumption was negative"));
      });
      return Optional.of(maximum.get() - current.get());
    } else {
      return Optional.empty();
    }
  }

  @Override
  public final boolean isFeatureAvailable(LicenseCapability capability) {
    // Empty remaining consumption counts as unavailable.
    return getRemainingConsumption(capability).map(remaining -> remaining > 0)
        .orElse(false);
  }

  /**
   * Reserve up to 10 consumptions when none are pending. Unused reserved
   * consumptions are returned by {@link #flushConsumption(LicenseCapability)}.
   */
  @Override
  public final void consume(LicenseCapability capability) {
    // While any reserved units remain, nothing is reserved; otherwise up to ten units are reserved
    // in one request.
    final int expectedConsumption = 10;
    if (pendingConsumption > 0) {
      return;
    }
    reserveConsumption(capability, expectedConsumption);
  }

  /**
   * Reserve up to the expected number of consumptions, capped by the remaining
   * consumption, and report them to the server immediately.
   */
  private void reserveConsumption(final LicenseCapability capability,
      final int expectedConsumption) {
    // The reservation is capped by what remains: with 3 units left and 10 expected, 3 are
    // reserved; with 0 left nothing is sent.
    final Optional<Integer> remaining = getRemainingConsumption(capability);
    if (!remaining.isPresent()) {
      return;
    }
    final int reserved = Math.min(expectedConsumption, remaining.get());
    if (reserved == 0) {
      return;
    }
    try {
      SafeExecutor.run(() -> {
        final License license = getCurrentLicense();
        license.increaseFeatureConsumption(capability.getCode(), reserved);
        reportNonEnterpriseUse();
        return null;
      }, errorHandler::execute, null);
    } catch (BaseException e) {
      // failures are ignored, the reservation is still kept locally
    }
    // The pending count grows even when the server update failed, so later uses still draw from
    // this reservation.
    pendingConsumption += reserved;
  }

  @Override
  public final void flushConsumption(LicenseCapability capability) {
    // return unused reserved consumptions to the server
    if (pendingConsumption <= 0) {
      return;
    }
    // Pending is cleared before the server call so that a second flush, such as the shutdown hook
    // after an explicit flush, returns nothing twice, even if this call fails.
    final int pending = pendingConsumption;
    pendingConsumption = 0;
    try {
      SafeExecutor.run(() -> {
        final License license = getCurrentLicense();
        // The negative amount returns the unused units to the server count.
        license.increaseFeatureConsumption(capability.getCode(), -pending);
        reportNonEnterpriseUse();
        return null;
      }, errorHandler::execute, null);
    } catch (BaseException e) {
      // failures are ignored
    }
  }

  /**
   * Take the consumption from the already reserved consumptions. If these are
   * not enough, reserve further consumptions first.
   */
  @Override
  public final void useConsumption(LicenseCapability capability,
      int expectedConsumption) {
    // if there are enough previous requests reserved, don't check the
    // remaining consumption
    if (pendingConsumption >= expectedConsumption) {
      pendingConsumption -= expectedConsumption;
      return;
    }
    // Only reached when the reserved units do not cover the request.
    if (!isFeatureAvailable(capability)) {
      return;
    }
    // Example: pending 2, expected 5, remaining 50 gives reserved 5; since 5 exceeds 2, 5 + 10 - 2
    // = 13 more are reserved, pending becomes 15, and the final step leaves 10.
    final int reserved = Math.min(expectedConsumption,
        getRemainingConsumption(capability).get());
    if (reserved > pendingConsumption) {
      // Request additional expected consumption in one go.
      final int expectedAdditionalRequests = 10;
      reserveConsumption(capability,
          reserved + expectedAdditionalRequests - pendingConsumption);
    }
    pendingConsumption -= reserved;
  }

  /**
   * Pushes the library's buffered local consumptions to the licensing service, clears the buffers
   * and saves the license, then runs a license check; every failure is swallowed.
   */
  private void reportNonEnterpriseUse() {
    final License license;
    if ((license = getCurrentLicense()) == null) {
      return;
    }
    try {
      SafeExecutor.run(() -> {
        final License license2 = getCurrentLicense();
        assert license2 != null : "No license to sync consumptions for";

        final Class<?> licenseClass = license2.getClass();

        // the library keeps the local consumptions in private fields
        final Field localConsumptionsField = licenseClass
            .getDeclaredField("localConsumptions");
        final Field localFeatureConsumptionsField = licenseClass
            .getDeclaredField("localFeatureConsumptions");
        final Field lockField = licenseClass.getDeclaredField("LOCK");

        localConsumptionsField.setAccessible(true);
        localFeatureConsumptionsField.setAccessible(true);
        lockField.setAccessible(true);

        @SuppressWarnings("unchecked")
        Map<String, Integer> localFeatureConsumptions = (Map<String, Integer>) localFeatureConsumptionsField
            .get(license2);
        int localConsumptions = (int) localConsumptionsField.get(license2);
        Object lock = lockField.get(license2);

        // The counts are read before taking the library's own lock, and the server is only
        // contacted when there is something buffered.
        if (localConsumptions != 0 || (localFeatureConsumptions != null
            && localFeatureConsumptions.size() != 0)) {
          synchronized (lock) {
            try {
              if (localConsumptions != 0) {
                license2.getService().addConsumption(
                    license2.getIdentity(), localConsumptions);
              }

              if (localFeatureConsumptions != null) {
                for (Map.Entry<String, Integer> fc : localFeatureConsumptions
                    .entrySet()) {
                  license2.getService().addFeatureConsumption(
                      license2.getIdentity(), fc.getKey(), fc.getValue());
                }
              }

              // Buffers are reset only after every server call succeeded; the save in finally
              // persists the license state either way.
              localConsumptionsField.set(license2, 0);
              localFeatureConsumptionsField.set(license2, new LinkedHashMap<>());
            } finally {
              license2.getRepository().save(license2);
            }
          }
        }

        // Runs after the sync, whether or not anything was buffered, using the license read before
        // the task started.
        LicenseManager.getInstance().checkLicense(license);
        return null;
      }, errorHandler::execute, null);
    } catch (BaseException e) {
      // failures are ignored
    }
  }

  /**
   * Register a shutdown hook that flushes pending consumptions, unless one is
   * already installed.
   */
  private void isOfflineModeAllowed() {

    if (shutdownHook != null) {
      logShutdownEvent("Shutdown hook installation aborted - hook already installed");
      return;
    }

    // The hook flushes only the CREATE_TESTS capability's pending units.
    shutdownHook = new Thread(() -> {
      logShutdownEvent("Shutdown hook start");
      flushConsumption(LicenseCapability.CREATE_TESTS);
      logShutdownEvent("Shutdown hook finish");
    });
    Runtime.getRuntime().addShutdownHook(shutdownHook);
    logShutdownEvent("Shutdown hook installed");
  }

  private static void logShutdownEvent(final String message) {
    // Hook messages go to standard error, and only when the system property
    // com.zalviren.shutdownhook.log.enabled is set to true, so exit output stays quiet by default.
    if (Boolean.getBoolean("com.zalviren.shutdownhook.log.enabled")) {
      System.err.println(message);
    }
  }
}
