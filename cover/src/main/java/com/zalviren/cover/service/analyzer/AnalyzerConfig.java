package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.service.analyzer.grpc.LogFiles;

import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nullable;

/** The settings with which the analyzer is configured. */
public final class AnalyzerConfig {
  public final Configuration configuration;
  /** The module under test. */
  public String module = "";
  /** The name of a {@code DummyAnalysisEngine.Scenario}, which selects the dummy engine. */
  @Nullable public String dummy;
  /** The name of the log level of the analyzer's log; empty leaves the analyzer's level as it is. */
  public String logLevel = "";
  @Nullable public LogFiles logFiles;
  /** The class directories of the project, mapped to where their tests go. */
  @Nullable public Map<Path, Path> workspaceMapping;
  /** The root of the test sources. */
  @Nullable public Path testSourcePath;

  public AnalyzerConfig(final Configuration configuration) {
    this.configuration = configuration;
  }
}
