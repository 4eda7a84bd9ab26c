/*
 * Carries analyzer settings: a fixed Configuration given at construction, plus public fields that
 * callers set afterwards. Of these, project name, root path, path mappings and logger may stay
 * null.
 */
package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.logging.Logger2;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Analysis configuration.
 */
public final class AnalysisConfig {
  public final Configuration configuration;
  public String outputDirectory;
  public String reportName;
  @Nullable
  public String projectName;
  @Nullable
  public java.nio.file.Path rootPath;
  @Nullable
  public Map<java.nio.file.Path, java.nio.file.Path> pathMappings;
  @Nullable
  public Logger2 logger;

  public AnalysisConfig(Configuration configuration) {
    this.configuration = configuration;
  }

}
