package com.licensespring;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): the identity a licence is bound to.
 * Its licence server always refuses; see {@link LicenseManager}.
 */
public interface IdentityProvider {
  /** The hardware id that identifies this machine to the licence server. */
  String getKey();
}
