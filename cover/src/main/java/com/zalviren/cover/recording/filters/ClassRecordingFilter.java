package com.zalviren.cover.recording.filters;

import com.zalviren.cover.agent.coverage.RecordingFilter;

/**
 * Records coverage against one class only. Like the engine's class name filter, it matches by
 * binary name, so the class loaded by any loader matches.
 */
public final class ClassRecordingFilter implements RecordingFilter {

  private final String className;

  public ClassRecordingFilter(final Class<?> recordedClass) {
    this.className = recordedClass.getName();
  }

  @Override
  public boolean matches(final Class<?> testClass) {
    return className.equals(testClass.getName());
  }
}
