/*
 * Lists the named work phases, each with a display label, and finds a phase by its label.
 */
package com.zalviren.cover.logging;

import javax.annotation.Nullable;

public enum Phase {
  LICENSING_PHASE("Licensing"),
  CLEANING_PHASE("Cleaning"),
  COMBINING_PHASE("Combining"),
  CREATING_PHASE("Creating"),
  ENVIRONMENT_CHECKS_PHASE("Checking"),
  MESSAGING_PHASE("Messaging"),
  OPTIMIZING_PHASE("Optimizing"),
  PREPARING_PHASE("Preparing"),
  REFACTORING_PHASE("Refactoring"),
  REPORTING_PHASE("Reporting"),
  UPLOADING_PHASE("Uploading"),
  VALIDATING_PHASE("Validating"),
  MEASURING_PHASE("Measuring"),
  WAITING_PHASE("Waiting");

  public final String label;

  private Phase(String label) {
    this.label = label;
  }

  @Nullable
  public static Phase getPhaseByLabel(String label) {
    // A linear, case-sensitive scan. When nothing matches, including for a null label, it returns
    // null, because equals on a non-null label is false.
    for (Phase phase : Phase.values()) {
      if (phase.label.equals(label)) {
        return phase;
      }
    }
    return null;
  }
}
