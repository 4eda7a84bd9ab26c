/*
 * Collects the regex input values seen across runs, taken from each run's recordedValues. A run is
 * novel when it carries at least one such value not yet collected. Runs whose recordedValues is
 * null are neither novel nor recorded.
 */
package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.engine.RunResult;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Tracks the regex input values recorded during runs of the MUT.
 */
public class RegexCoverage implements Coverage {
  private static final Logger logger = LoggerFactory.getLogger(RegexCoverage.class);

  private final Set<CharSequence> regexInputs = new LinkedHashSet<>();

  @Override
  public final boolean isNovel(final RunResult result) {
    if (result.recordedValues == null) {
      return false;
    }
    // containsAll on an empty collection is true, so a run that has recorded values but no regex
    // inputs is never novel.
    return !regexInputs.containsAll(result.recordedValues.regexInputValues);
  }

  @Override
  public boolean isEmpty() {
    return regexInputs.isEmpty();
  }

  @Override
  public final void record(final RunResult result) {
    if (result.recordedValues == null) {
      return;
    }
    regexInputs.addAll(result.recordedValues.regexInputValues);
  }

  @Override
  public String toString() {
    return "RegexCoverage{"
        + regexInputs.stream().map(CharSequence::toString).collect(Collectors.joining(", "))
        + '}';
  }
}
