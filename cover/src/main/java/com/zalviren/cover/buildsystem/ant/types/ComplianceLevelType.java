package com.zalviren.cover.buildsystem.ant.types;

/**
 * Version of source code (example: 1.8).
 */
public class ComplianceLevelType extends PropertyTask {
  /**
   * Returned as plain text, for example "1.8", with no parsing here.
   */
  public String getComplianceLevel() {
    return getValue();
  }
}
