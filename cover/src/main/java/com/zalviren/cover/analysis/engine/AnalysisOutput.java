package com.zalviren.cover.analysis.engine;

/**
 * One output of the analysis of a method group, as a successful {@code SkeletonAnalysisResult}
 * lists them: a method that was analysed ({@code SingleMethodAnalysis}) or a change set to combine
 * into a test source ({@code CombinerAnalysis}).
 */
public interface AnalysisOutput {}
