package com.zalviren.cover.licensing.spring;

import com.licensespring.LicenseSpringConfiguration;

/** The licence SDK settings that every licence manager of the program starts from. */
final class LicenseConfigurations {
  private LicenseConfigurations() {}

  /** The licence file in the licence directory; the caller adds mode, identity and proxy. */
  static LicenseSpringConfiguration.ClientConfigurationBuilder createBaseConfiguration() {
    return LicenseSpringConfiguration.builder()
        .licenseFilePath(LicenseSpringSupport.getLicenseDir().toAbsolutePath().toString());
  }
}
