package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.engine.AnalysisOutput;
import com.zalviren.combiner.changes.ChangeSet;

/**
 * Wraps one change set as an AnalysisOutput, so it can sit in the same output list as
 * SingleMethodAnalysis.
 */
public final class CombinerAnalysis implements AnalysisOutput {
    public final ChangeSet changeSet;

    public CombinerAnalysis(final ChangeSet changeSet) {
        this.changeSet = changeSet;
    }
}
