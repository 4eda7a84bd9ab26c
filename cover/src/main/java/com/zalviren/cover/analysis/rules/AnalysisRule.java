package com.zalviren.cover.analysis.rules;

/**
 * A rule that a scenario adds to the analysis of its methods ({@code getExtraRules} of the fuzz
 * scenarios). Plain stand-in: nothing reads a scenario's extra rules yet, so a rule has no members.
 */
public interface AnalysisRule {}
