package com.zalviren.cover.analysis.engine;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;

/**
 * Joining point of the analysis engine that writes tests by fuzzing the module's methods in this
 * process, which {@code AnalysisEngineBuilder} selects when neither an analyzer, a dummy scenario
 * nor remote AI is set. The engine itself comes into the build with the fuzzing engine (folder
 * 001); until then analysing with it ends with an {@link UnsupportedOperationException}.
 */
public final class ModuleAnalysisEngine implements AnalysisEngine {
  private final Configuration configuration;

  public ModuleAnalysisEngine(final Configuration configuration, final String module) {
    this.configuration = configuration;
  }

  @Override
  public AnalysisResultSpliterator analyze(final MethodsUnderTest methodsUnderTest) {
    throw new UnsupportedOperationException("The fuzzing engine is not in this build");
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {}
}
