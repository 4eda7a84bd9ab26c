package com.licensespring;

import com.licensespring.internal.services.EncryptedFileLicenseRepository;
import com.licensespring.internal.services.LicenseServer;
import com.licensespring.model.LicenseIdentity;
import com.licensespring.model.exceptions.LicenseSpringException;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): the licence manager singleton. It
 * loads the stored licence on initialisation and asks the licence server to activate and check
 * licences. The stand-in's server ({@link LicenseServer}) always refuses, and in offline mode the
 * server is not asked at all, so no key, setting or date yields a licence.
 */
public final class LicenseManager {
  private static LicenseManager instance;

  private LicenseSpringConfiguration configuration;
  private License current;

  private LicenseManager() {}

  public static synchronized LicenseManager getInstance() {
    if (instance == null) {
      instance = new LicenseManager();
    }
    return instance;
  }

  public synchronized void initialize(LicenseSpringConfiguration configuration) {
    this.configuration = configuration;
    this.current = new EncryptedFileLicenseRepository(configuration).load();
  }

  public License getCurrent() {
    return current;
  }

  public License activateLicense(LicenseIdentity identity) {
    return server().activateLicense(identity);
  }

  public License checkLicense(License license) {
    return server().checkLicense(license.getIdentity());
  }

  private LicenseServer server() {
    if (configuration == null) {
      throw new LicenseSpringException("LicenseManager is not initialized");
    }
    if (configuration.isOfflineMode()) {
      throw new LicenseSpringException("Offline mode, cannot call APIs");
    }
    return new LicenseServer();
  }
}
