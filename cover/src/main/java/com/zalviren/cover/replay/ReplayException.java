package com.zalviren.cover.replay;

/** A test could not be replayed: a step could not run, or the run did not end in time. */
public class ReplayException extends Exception {

  /**
   * @param message what went wrong
   * @param details where the replay stopped
   */
  public ReplayException(final String message, final String details) {
    super(message + ": " + details);
  }
}
