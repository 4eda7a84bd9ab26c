package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.engine.AnalysisOutput;
import com.zalviren.combiner.config.CombinerConfig;

/**
 * Wraps one combiner config as an AnalysisOutput, so it can sit in the same output list as
 * SingleMethodAnalysis.
 */
public final class CombinerAnalysis implements AnalysisOutput {
    public final CombinerConfig config;

    public CombinerAnalysis(final CombinerConfig config) {
        this.config = config;
    }
}
