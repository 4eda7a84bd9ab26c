/*
 * Defines one check deciding, for a given class, whether it matches.
 */
package com.zalviren.cover.agent.coverage;

public interface RecordingFilter {
  boolean matches(Class<?> clazz);
}
