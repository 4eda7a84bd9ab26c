package com.zalviren.cover.analysis;

import com.zalviren.cover.service.analyzer.AnalysisConfig;

/**
 * This is the public contract for analyzing methods under test. Implementations either run the
 * analysis locally, use a remote AI service, or return dummy results for a chosen scenario.
 */
public interface AnalysisEngine extends AutoCloseable {

  /**
   * Creates an {@link AnalysisEngineBuilder} from an {@link AnalysisConfig}.
   *
   * @param analysisConfig The configuration to extract parameters from
   * @return A new builder ready to create an engine with the same parameters as the config
   */
  static AnalysisEngineBuilder fromConfig(final AnalysisConfig analysisConfig) {
    // Each call gives a new builder; the engine kind is picked later, in build(), from the engine
    // config, the scenario name and the remote AI settings.
    return new AnalysisEngineBuilder(analysisConfig);
  }

  /**
   * Analyzes some methods under test.
   *
   * @param methodsUnderTest Set of methods under test
   * @return The analysis request
   */
  AnalysisRequest analyze(MethodsUnderTest methodsUnderTest);

  /** Closes the analysis engine. */
  @Override
  void close();
}
