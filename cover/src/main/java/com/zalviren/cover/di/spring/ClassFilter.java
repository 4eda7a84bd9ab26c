package com.zalviren.cover.di.spring;

/** Decides which classes a Spring test set-up takes as they are. */
@FunctionalInterface
public interface ClassFilter {

  /** Whether the filter takes the class. */
  boolean accepts(Class<?> type);
}
