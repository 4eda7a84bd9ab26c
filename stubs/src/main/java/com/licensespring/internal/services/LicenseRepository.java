package com.licensespring.internal.services;

import com.licensespring.License;

/** STAND-IN for the licence SDK (not served by Maven Central): where a licence is kept. */
public interface LicenseRepository {
  License load();

  void save(License license);
}
