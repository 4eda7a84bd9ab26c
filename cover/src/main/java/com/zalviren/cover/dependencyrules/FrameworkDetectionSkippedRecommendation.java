package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_TESTING_FRAMEWORK;
import static com.zalviren.cover.config.ConfigurationKeys.MODULE_IS_VALID;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.exception.BaseException;

/** Recommendation class for SELECTED_TESTING_FRAMEWORK */
public class FrameworkDetectionSkippedRecommendation extends RecommendationRule {

  /** Default constructor for a recommendation. */
  public FrameworkDetectionSkippedRecommendation() {
    // Only module validity is required. The framework fact is used, so it may hold or fail.
    super(
        builder().uses(SELECTED_TESTING_FRAMEWORK).requires(com.zalviren.cover.config.ConfigurationKeys.MODULE_IS_VALID));
  }

  /**
   * Check SELECTED_TESTING_FRAMEWORK and report one of the following
   *
   * <p>Error if SELECTED_TESTING_FRAMEWORK was not detected.
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    // An error is reported only for a valid module whose framework fact failed.
    if (MODULE_IS_VALID.holds(facts)
        && SELECTED_TESTING_FRAMEWORK.failure(facts).isPresent()) {

      final java.lang.Throwable rc = SELECTED_TESTING_FRAMEWORK.failure(facts).get();
      // A failure from skipped detection is ignored. Any other failure is reported as an error.
      if (!BaseException.messageInstanceOf(
          rc, com.zalviren.cover.message.detector.FactDetectionSkippedMessage.class)) {
        assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
        reporter.addError(
            SELECTED_TESTING_FRAMEWORK,
            SELECTED_TESTING_FRAMEWORK.origin(facts),
            ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
      }
    }
  }
}
