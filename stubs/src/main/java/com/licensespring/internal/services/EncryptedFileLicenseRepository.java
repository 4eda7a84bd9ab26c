package com.licensespring.internal.services;

import com.licensespring.License;
import com.licensespring.LicenseSpringConfiguration;
import com.licensespring.model.exceptions.LicenseSpringException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): the encrypted licence file
 * {@code license.key} in the configured licence directory. The stand-in holds no key to decrypt
 * one, so a file that is there reads as corrupted; no file reads as no licence.
 */
public final class EncryptedFileLicenseRepository implements LicenseRepository {
  private final Path licenseFile;

  public EncryptedFileLicenseRepository(LicenseSpringConfiguration configuration) {
    Path path = Paths.get(configuration.getLicenseFilePath());
    this.licenseFile = Files.isDirectory(path) ? path.resolve("license.key") : path;
  }

  @Override
  public License load() {
    if (!Files.exists(licenseFile)) {
      return null;
    }
    throw new LicenseSpringException("Could not read licensefile corrupted: " + licenseFile);
  }

  @Override
  public void save(License license) {
    throw new LicenseSpringException("Error writing to license file " + licenseFile);
  }
}
