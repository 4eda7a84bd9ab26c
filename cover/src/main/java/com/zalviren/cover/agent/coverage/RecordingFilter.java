package com.zalviren.cover.agent.coverage;

/**
 * Filter if classes that a coverage is recorded against.
 */
public interface RecordingFilter {

  /**
   * Matches the coverage to be recorded against the provided instrumented class.
   *
   * @param testClass The required class compare to.
   * @return True if the coverage should be added to coverage recording.
   */
  boolean matches(Class<?> testClass);
}
