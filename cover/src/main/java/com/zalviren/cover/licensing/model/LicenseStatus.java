package com.zalviren.cover.licensing.model;

/** The states of a licence that the licence messages tell apart. */
public enum LicenseStatus {
  INACTIVE,
  DISABLED,
  EXPIRED
}
