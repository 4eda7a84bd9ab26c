package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.DependencyDetector.getAllRecommendedFacts;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DetectionMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;

import java.util.Optional;

/**
 * Generates warning/error messages for facts coming from
 * {@link com.zalviren.cover.config.DependencyDetector#getAllRecommendedFacts()}.
 * The {@link com.zalviren.cover.commons.configuration.CommonsFacts#SPECIFIED_STRICT_MODE}
 * decides whether unsupported dependencies are reported as errors or as warnings.
 */
public final class RecommendedFactsRule extends RecommendationRule {

  /**
   * The rule uses every recommended fact, so it runs after all of them have been evaluated. It
   * requires strict mode because strict mode decides between error and warning.
   */
  public RecommendedFactsRule() {
    super(
        builder().uses(getAllRecommendedFacts().toArray(new Fact[0]))
            .requires(CommonsFacts.SPECIFIED_STRICT_MODE));
  }

  @Override
  protected final void check(Facts ctx, Reporter reporter) {

    for (Fact<?> fact : getAllRecommendedFacts()) {

      Optional<?> factVal = fact.getError(ctx);
      // skip absent errors, errors that are not BaseExceptions and detection messages
      if (!factVal.isPresent() || !(factVal.get() instanceof BaseException)
          || BaseException.messageInstanceOf((Throwable) factVal.get(), DetectionMessage.class)) {
        // Detection messages are never reported by this rule, whether or not strict mode is on.
        continue;
      }

      // in strict mode, unsupported dependency messages are reported as errors, all other
      // messages are reported as warnings
      if (CommonsFacts.SPECIFIED_STRICT_MODE.isTrue(ctx)
          && BaseException.messageInstanceOf((Throwable) factVal.get(),
              UnsupportedDependencyMessage.class)) {
        // Only unsupported-dependency messages become errors, and only when strict mode is true.
        // Every other reported message stays a warning.
        reporter.addError(fact, fact.getOrigin(ctx),
            ((BaseException) fact.getError(ctx).get()).getBaseMessage());
      } else {
        reporter.addWarning(fact, fact.getOrigin(ctx),
            ((BaseException) fact.getError(ctx).get()).getBaseMessage());
      }
    }

  }
}
