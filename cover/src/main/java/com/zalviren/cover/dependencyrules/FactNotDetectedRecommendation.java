package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST;
import static com.zalviren.cover.config.ConfigurationKeys.MODULE_IS_VALID;

import com.zalviren.cover.commons.rules.Facts;

/** Recommendation class for facts */
public class FactNotDetectedRecommendation extends RecommendationRule {

  /** Default constructor for a recommendation. */
  public FactNotDetectedRecommendation() {
    // Runs only with a valid module and a failed Hamcrest fact, so the failure below is present.
    super(builder().requires(MODULE_IS_VALID).requiresFailure(ASSERTION_FRAMEWORK_HAMCREST));
  }

  /**
   * Check requested facts and report one of the following
   *
   * <p>Warning if Hamcrest matchers was not detected.
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    if (MODULE_IS_VALID.holds(facts)) {
      final java.lang.Throwable rc = ASSERTION_FRAMEWORK_HAMCREST.failure(facts).get();
      // A Hamcrest fact that was not detected or whose detection was skipped gives no warning.
      // Only other failures are reported.
      if (!com.zalviren.cover.exception.BaseException.messageInstanceOf(
          rc,
          com.zalviren.cover.message.detector.FactNotDetectedMessage.class,
          com.zalviren.cover.message.detector.FactDetectionSkippedMessage.class)) {
        assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
        reporter.addWarning(
            ASSERTION_FRAMEWORK_HAMCREST,
            ASSERTION_FRAMEWORK_HAMCREST.origin(facts),
            ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
      }
    }
  }
}
