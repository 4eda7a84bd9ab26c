package com.licensespring.model;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): the periods after which a feature's
 * consumptions are reset.
 */
public enum ConsumptionPeriod {
  DAILY,
  WEEKLY,
  MONTHLY,
  ANUALLY
}
