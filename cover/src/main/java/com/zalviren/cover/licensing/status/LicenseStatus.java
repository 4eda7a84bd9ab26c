package com.zalviren.cover.licensing.status;

/**
 * Represents the status of a license.
 */
public interface LicenseStatus {}
