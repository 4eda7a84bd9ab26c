package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.fuzztest.engine.RunResult;
import com.zalviren.fuzztest.rules.NumericValuesProvider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

/**
 * This interface is for objects meant to check if a run result contains an aspect of its behaviour that we intend to
 * cover thoroughly (or: "bookkeeping objects").
 */
public interface Coverage {

  /**
   * Does the given {@code result} represent novel behavior?
   * <p>
   * Should only return {@code true} if the result interacts with the object in a new way of interest to us.
   * <p>
   * Should not mutate the object.
   *
   * @param result A run result
   * @return Is this novel by our metrics?
   */
  boolean isNovel(RunResult result);

  /**
   * Is there nothing tracked by this criterion?
   *
   * @return Whether nothing is tracked
   */
  boolean isEmpty();

  /**
   * Modify the object with information from the given {@code result}.
   * <p>
   * This may be used for reporting to the user.
   *
   * @param result A run result
   */
  void record(RunResult result);

  /**
   * Creates a new {@link Coverage} instance specific for the given method. The
   * returned coverage could cumulate multiple coverage criterion.
   */
  static Coverage create(final boolean useEnumCoverage, final ExecutableInvocation method) {
    // Criteria are recorded and printed in this order. Novelty is any-match, so the order only
    // decides which criteria get consulted before a match.
    CombinedCoverage coverage = new CombinedCoverage();
    coverage.addCoverage(new EdgeCoverageCriterion(), true);
    coverage.addCoverage(new BooleanReturnCoverage(), true);
    // One flag switches on both enum return tracking and enum argument tracking.
    coverage.addCoverage(new EnumReturnCoverage(), useEnumCoverage);
    coverage.addCoverage(new EnumArgumentCoverage(method), useEnumCoverage);
    // Numeric-set tracking is added only for calls that NumericValuesProvider supports.
    coverage.addCoverage(new NumericSetCoverage(), NumericValuesProvider.isSupportedCall(method));
    coverage.addCoverage(new RegexCoverage(), true);
    // Uses the declared parameter types, so a parameter is tracked only if its declared type is a
    // Collection subtype.
    coverage.addCoverage(new CollectionSizeCoverage(method.getExecutable().getParameterTypes()), true);
    return coverage;
  }
}
