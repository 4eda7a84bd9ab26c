package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.List;

/**
 * What the index of the project's code tells the environment checks: the Spring profiles its
 * configuration declares, whether it uses Spring, and how often a type (such as a test annotation)
 * is used.
 */
public interface AnalysisBackend {
  List<String> getSpringProfiles();

  boolean usesSpring();

  long countUsages(ClassName type);
}
