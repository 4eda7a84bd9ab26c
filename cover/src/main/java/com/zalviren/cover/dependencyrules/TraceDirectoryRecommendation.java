package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_ENABLE_TRACE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_TRACE_DIRECTORY;

import com.zalviren.cover.commons.rules.Facts;

/** Recommendations for trace directory. */
public class TraceDirectoryRecommendation extends RecommendationRule {

  /** Default constructor. */
  public TraceDirectoryRecommendation() {
    // Runs only when the trace directory fact has failed, so failure(...).get() below always has a
    // value.
    super(builder().uses(SPECIFIED_ENABLE_TRACE).requiresFailure(SPECIFIED_TRACE_DIRECTORY));
  }

  /**
   * check trace directory errors for supplied input.
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    final java.lang.Throwable rc = SPECIFIED_TRACE_DIRECTORY.failure(facts).get();
    // A trace directory that was simply not supplied is silent. Any other failure is reported as
    // an error.
    if (!com.zalviren.cover.exception.BaseException.messageInstanceOf(
        rc, com.zalviren.cover.message.detector.FactNotUserSuppliedMessage.class)) {

      assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
      reporter.addError(
          SPECIFIED_TRACE_DIRECTORY,
          SPECIFIED_TRACE_DIRECTORY.origin(facts),
          ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
    }
  }
}
