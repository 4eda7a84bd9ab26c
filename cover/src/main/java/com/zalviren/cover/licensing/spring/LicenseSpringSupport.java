/*
 * Static helpers for the licensing classes: locating and creating the license directory, finding a
 * license feature by capability code, resetting the LicenseManager singleton, building a user
 * message from a license status, and choosing a socket factory. The socket factory check probes
 * the licensing service URL and the community key server URL with HTTPS GET requests and falls
 * back to the platform default factory only when a probe throws. Both URLs are read once, when the
 * class loads, from settings with built-in defaults.
 */
package com.zalviren.cover.licensing.spring;

import com.zalviren.cover.commons.configuration.Environment;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.licensing.ExpiredLicenseMessage;
import com.zalviren.cover.message.licensing.LicenseDisabledMessage;
import com.zalviren.cover.message.licensing.LicenseFileNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseInactiveMessage;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.cover.logging.LoggerFactory;

import com.zalviren.cover.licensing.model.LicenseCapability;
import com.zalviren.cover.licensing.model.LicenseStatus;
import com.zalviren.cover.utils.VersionConstants;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.model.LicenseFeature;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * Utilities that are used by other licensing components.
 */
public class LicenseSpringSupport {
  private static final Logger logger = LoggerFactory
      .getLogger(LicenseSpringSupport.class);

  /**
   * The licensing server (community keys), from the setting {@code cover.licensing.url}
   * (environment {@code DIFFBLUE_COVER_LICENSING_URL}).
   */
  static final String LICENSING_URL = new Environment("cover")
      .getProperty("licensing.url", "https://licensing.vendor.example");

  /**
   * The licence SDK's server, from the setting {@code cover.licensing.api.url} (environment
   * {@code DIFFBLUE_COVER_LICENSING_API_URL}).
   */
  static final String LICENSE_API_URL = new Environment("cover")
      .getProperty("licensing.api.url", "https://api.licensespring.com");

  private LicenseSpringSupport() {
    // utility class
  }

  public static Path getLicenseDir() {
    return VersionConstants.getLicenseDirectory();
  }

  public static Path createLicenseDir() {
    try {
      final Path licensePath;
      // createDirectories does nothing when the directory already exists; an IOException is
      // rethrown unchecked.
      Files.createDirectories(licensePath = VersionConstants.getLicenseDirectory());
      return licensePath;
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  static Optional<LicenseFeature> findFeature(License license,
      LicenseCapability capability) {
    // Matches on the capability code and returns the first matching feature, or empty when the
    // product defines none.
    return license.getData().getProductFeatures().stream()
        .filter(licenseFeature -> licenseFeature.getCode()
            .equals(capability.getCode()))
        .findFirst();
  }

  /**
   * Resets the LicenseManager singleton by setting its private
   * singleton instance to null.
   */
  static void resetLicenseManager() {
    try {
      // The field is static, so it is set with a null target.
      final Field mgrInstance = LicenseManager.class
          .getDeclaredField("instance");
      mgrInstance.setAccessible(true);
      mgrInstance.set(null, null);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // ignore and keep existing value
    }
  }

  /**
   * Returns a constant key instead of one derived from the machine, so no disk access is needed
   * for the identity.
   */
  public static final IdentityProvider NO_DISK_ID_PROVIDER = new IdentityProvider() {

    @Override
    public final String getKey() {
      return "XYZXYZXYZXYZXYZ";
    }

    @Override
    public final String toString() {
      return "HA_ID";
    }
  };

  public static BaseMessage createLicenseMessage(LicenseStatus status,
      Path licenseFile, boolean configFileExists) {
    // A missing configuration file takes priority over any status.
    if (!configFileExists) {
      return new LicenseFileNotFoundMessage();
    }
    switch (status) {

    case INACTIVE:
      return new LicenseInactiveMessage(licenseFile);

    case DISABLED:
      return new LicenseDisabledMessage(licenseFile);

    case EXPIRED:
      return new ExpiredLicenseMessage();

    // Any other status is reported as a verification problem for the license file.
    default:
      return new LicenseVerificationMessage(licenseFile);
    }
  }

  /**
   * Check if a socket factory works, and if not return the platform default
   * one.
   */
  public static SSLSocketFactory ensureCompatibleSocketFactory(SSLSocketFactory socketFactory) {
    // The fallback is used only when probing threw; if the default factory cannot be obtained, the
    // original factory is returned unchanged.
    if (!canAccessLicenseServers(socketFactory)) {
      // try again with the platform default
      try {
        logger.debug("Switching to use the default SslSocketFactory");
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
      } catch (Exception ignore) {
        logger.debug("Unable to obtain default SslSocketFactory", ignore);
      }
    }
    return socketFactory;
  }

  private static boolean canAccessLicenseServers(SSLSocketFactory socketFactory) {
    // A non-200 response is only logged and still counts as reachable; only an exception from a
    // probe, such as a connection or TLS failure, returns false.
    try {
      if (!canAccessUrl(LICENSE_API_URL, socketFactory)) {
        logger.debug("Unable to access " + LICENSE_API_URL);
      }
      if (!canAccessUrl(LICENSING_URL, socketFactory)) {
        logger.debug("Unable to access " + LICENSING_URL);
      }
      return true;
    } catch (Exception ignore) {
      logger.debug("Unable to connect to license spring servers", ignore);
      return false;
    }
  }

  private static boolean canAccessUrl(String urlString,
      SSLSocketFactory socketFactory) throws IOException {
    // A URL that is not HTTPS fails the cast with ClassCastException, which the caller catches as
    // an ordinary probe failure.
    URL u = new URL(urlString);
    HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
    con.setSSLSocketFactory(socketFactory);
    con.setInstanceFollowRedirects(true);
    con.setRequestMethod("GET");
    // Only status 200 counts as success, after following redirects.
    if (con.getResponseCode() == 200) {
      return true;
    } else {
      return false;
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The type parameter is inferred as an unchecked exception at the call site, so callers can
    // write throw rethrow(e) without declaring the checked exception.
    throw (T) thrown;
  }
}
