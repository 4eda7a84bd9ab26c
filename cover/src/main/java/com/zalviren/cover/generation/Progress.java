package com.zalviren.cover.generation;

/** Progress keeps track of the progress of test generation in percent. */
public final class Progress {
  /** Percentage of the operation that is complete. */
  public final int percent;
  /** Text shown with the percentage. */
  public final String text;
  /** State is the current state of test generation. */
  public final ProgressState state;

  /**
   * With only a state given, percent is always 0.
   */
  public Progress(String text, ProgressState state) {
    this(text, 0, state);
  }

  /**
   * With only a percent given, the state is UNKNOWN. Percent is not range-checked.
   */
  public Progress(String text, int percent) {
    this(text, percent, ProgressState.UNKNOWN);
  }

  private Progress(String text, int percent, ProgressState state) {
    this.text = text;
    this.percent = percent;
    this.state = state;
  }

  @Override
  public final String toString() {
    // Example: "Analysing", 40, STARTED gives "Analysing: 40% complete (STARTED)".
    return String.format("%s: %d%% complete (%s)", text, percent, state);
  }
}
