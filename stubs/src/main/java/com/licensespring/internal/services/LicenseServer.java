package com.licensespring.internal.services;

import com.licensespring.License;
import com.licensespring.model.ErrorResponse;
import com.licensespring.model.LicenseIdentity;
import com.licensespring.model.exceptions.LicenseSpringServerException;

/**
 * STAND-IN for the licence server behind the licence SDK (neither can be had here). It is never
 * contacted over the network: every request is refused with the server's "license_not_found"
 * error, whatever key, hardware id or date it carries.
 */
public final class LicenseServer {

  public License activateLicense(LicenseIdentity identity) {
    throw refusal(identity);
  }

  public License checkLicense(LicenseIdentity identity) {
    throw refusal(identity);
  }

  public void addConsumption(LicenseIdentity identity, int consumptions) {
    throw refusal(identity);
  }

  public void addFeatureConsumption(LicenseIdentity identity, String feature, int consumptions) {
    throw refusal(identity);
  }

  private static LicenseSpringServerException refusal(LicenseIdentity identity) {
    return new LicenseSpringServerException(new ErrorResponse("license_not_found",
        "License " + identity.getLicenseKey() + " not found"));
  }
}
