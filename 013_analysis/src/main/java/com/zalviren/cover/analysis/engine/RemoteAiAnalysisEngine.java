package com.zalviren.cover.analysis.engine;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * Joining point of the analysis engine that asks a remote AI model for whole tests, which {@code
 * AnalysisEngineBuilder} selects when the remote AI mode is {@code FULL_TESTS_ONLY}. The engine
 * itself comes into the build with the remote AI client (folder 026); until then analysing with
 * it ends with an {@link UnsupportedOperationException}.
 */
public final class RemoteAiAnalysisEngine implements AnalysisEngine {
  private final Configuration configuration;

  public RemoteAiAnalysisEngine(final Configuration configuration, @Nullable final String model,
                                @Nullable final URI modelUri, @Nullable final String deploymentName) {
    this.configuration = configuration;
  }

  @Override
  public AnalysisResultSpliterator analyze(final MethodsUnderTest methodsUnderTest) {
    throw new UnsupportedOperationException("The remote AI engine is not in this build");
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {}
}
