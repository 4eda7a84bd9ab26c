package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;

/**
 * Main executor of the test analysis.
 */
public interface AnalysisEngine extends AutoCloseable {
    /**
     * Analyzes the given methods under test.
     *
     * @param methodsUnderTest A list of methods to analyze
     *
     * @return A spliterator over the analysis results
     */
    AnalysisResultSpliterator analyze(MethodsUnderTest methodsUnderTest);

    /**
     * Obtains the configuration from the engine
     *
     * @return The configuration
     */
    Configuration getConfiguration();

    /* Overridden to avoid throwing checked exception */
    @Override
    void close();

    /**
     * Creates a builder for an AnalysisEngine
     *
     * @param configuration The configuration for the analysis
     * @param module The module to analyse
     * @return A builder for an AnalysisEngine
     */
    static AnalysisEngineBuilder create(Configuration configuration, String module) {
        // Only stores the configuration and module; no engine is created and no security manager
        // is installed until build() is called.
        return new AnalysisEngineBuilder(configuration, module);
    }

    /**
     * Creates a builder for an AnalysisEngine
     *
     * @param config The config for the analyzer
     * @return A builder for an AnalysisEngine
     */
    static AnalysisEngineBuilder create(AnalyzerConfig config) {
        // The analyzer config supplies the configuration and module, and also the engine type if
        // it has one.
        return new AnalysisEngineBuilder(config);
    }
}
