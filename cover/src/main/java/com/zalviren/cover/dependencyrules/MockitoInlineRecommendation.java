package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.ConfigurationKeys.STATIC_MOCKING;

import com.zalviren.cover.commons.rules.Facts;

/** Recommendations for Mockito Inline Mock Maker. */
public class MockitoInlineRecommendation extends RecommendationRule {

  /** Default constructor. */
  public MockitoInlineRecommendation() {
    // Runs only when STATIC_MOCKING has failed, so the failure is present in evaluate.
    super(builder().requiresFailure(STATIC_MOCKING));
  }

  /**
   * Report errors for Inline Mock Maker.
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    final java.lang.Throwable rc = STATIC_MOCKING.failure(facts).get();
    assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";

    com.zalviren.cover.message.BaseMessage message = ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage();
    // Only a mock maker that is not configured is raised as an error. Every other STATIC_MOCKING
    // failure is reported as a warning.
    if (message instanceof com.zalviren.cover.message.environment.MockitoInlineMockMakerNotConfiguredMessage) {
      reporter.addError(
          STATIC_MOCKING,
          STATIC_MOCKING.origin(facts),
          message);
    } else {
      reporter.addWarning(
          STATIC_MOCKING,
          STATIC_MOCKING.origin(facts),
          message);
    }
  }
}
