package com.zalviren.cover.generation;

/** ProgressState keeps track of the current progress state in test generation. */
public enum ProgressState {
  STARTED,
  COMPLETED,
  USER_CANCELLED,
  SERVER_CANCELLED,
  QUEUED,
  ERROR,
  /**
   * UNKNOWN is the state set by the Progress constructor that takes only a percent.
   */
  UNKNOWN
}
