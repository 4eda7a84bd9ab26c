/*
 * Read-only view of a module's location, JUnit report entries, classpath, compliance level,
 * production and test sources and classes, and encoding; any accessor may return null.
 */
package com.zalviren.cover.k.b;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface ProjectModule {
  @Nullable
  File getLocation();

  @Nullable
  List<String> getJunitReport();

  @Nullable
  List<File> getClasspath();

  @Nullable
  String getComplianceLevel();

  @Nullable
  List<File> getProductionSources();

  @Nullable
  List<File> getTestSources();

  @Nullable
  File getProductionClasses();

  @Nullable
  File getTestClasses();

  @Nullable
  String getEncoding();
}
