/*
 * Turns a recorded JAKARTA_API failure into a warning, but only when the failure is a
 * BaseException carrying an UnsupportedJavaEEVersionMessage. Any other failure passes without a
 * report.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.ConfigurationKeys.JAKARTA_API;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.UnsupportedJavaEEVersionMessage;

public final class JavaEEVersionRecommendation extends RecommendationRule {
  /** Default constructor for a recommendation. */
  public JavaEEVersionRecommendation() {
    super(builder().requiresFailure(JAKARTA_API));
  }

  @Override
  protected final void evaluate(final Facts facts, final Object arg) {
    final Reporter reporter = (Reporter) arg;
    // get() is unchecked, so this relies on a JAKARTA_API failure being present whenever the rule
    // runs, as declared through requiresFailure.
    final java.lang.Throwable rc = JAKARTA_API.failure(facts).get();
    if (rc instanceof com.zalviren.cover.exception.BaseException) {
      final BaseMessage baseMessage = ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage();
      if (baseMessage instanceof UnsupportedJavaEEVersionMessage) {
        reporter.addWarning(
            JAKARTA_API, JAKARTA_API.origin(facts), baseMessage);
      }
    }
  }
}
