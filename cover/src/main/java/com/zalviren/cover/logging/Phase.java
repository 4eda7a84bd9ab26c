package com.zalviren.cover.logging;

import javax.annotation.Nullable;

/** Enum to identify a log stream phase. */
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
  /**
   * used to block the thread waiting for other threads, but potentially a good idea to move
   * elsewhere.
   */
  WAITING_PHASE("Waiting");

  /**
   * Stored in the MDC and matched back by getPhaseByLabel, which returns the first match, so
   * labels must stay unique.
   */
  public final String label;

  Phase(String label) {
    this.label = label;
  }

  @Nullable
  public static Phase getPhaseByLabel(String label) {
    for (Phase phase : values()) {
      if (phase.label.equals(label)) {
        return phase;
      }
    }
    return null;
  }
}
