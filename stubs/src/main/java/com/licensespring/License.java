package com.licensespring;

import com.licensespring.internal.services.LicenseRepository;
import com.licensespring.internal.services.LicenseServer;
import com.licensespring.model.LicenseData;
import com.licensespring.model.LicenseIdentity;
import com.licensespring.model.exceptions.LicenseSpringException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): an activated licence. Only the
 * licence server grants one, and the stand-in's server always refuses, so no run holds one.
 */
public final class License {
  private final Object LOCK = new Object();
  private final LicenseIdentity identity;
  private final LicenseData data;
  private final String hardwareId;
  private final int maxActivations;
  private final int timesActivated;
  private final LicenseServer service;
  private final LicenseRepository repository;
  private int localConsumptions;
  private Map<String, Integer> localFeatureConsumptions = new LinkedHashMap<>();

  License(LicenseIdentity identity, LicenseData data, String hardwareId, int maxActivations,
      int timesActivated, LicenseServer service, LicenseRepository repository) {
    this.identity = identity;
    this.data = data;
    this.hardwareId = hardwareId;
    this.maxActivations = maxActivations;
    this.timesActivated = timesActivated;
    this.service = service;
    this.repository = repository;
  }

  public LicenseIdentity getIdentity() {
    return identity;
  }

  public LicenseData getData() {
    return data;
  }

  public String getHardwareId() {
    return hardwareId;
  }

  public int getMaxActivations() {
    return maxActivations;
  }

  public int getTimesActivated() {
    return timesActivated;
  }

  public LicenseServer getService() {
    return service;
  }

  public LicenseRepository getRepository() {
    return repository;
  }

  public Map<String, Integer> getLocalFeatureConsumptions() {
    return localFeatureConsumptions;
  }

  /** Counts consumptions locally until they are sent to the server. */
  public void increaseFeatureConsumption(String featureCode, int consumptions) {
    synchronized (LOCK) {
      localConsumptions += consumptions;
      localFeatureConsumptions.merge(featureCode, consumptions, Integer::sum);
    }
  }

  /** Checks the licence without the server: the stand-in has no key to verify a signature. */
  public void localCheck() {
    throw new LicenseSpringException("Could not verify license");
  }
}
