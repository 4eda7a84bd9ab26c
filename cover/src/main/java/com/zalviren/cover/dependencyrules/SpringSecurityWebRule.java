/*
 * Works out the recommended spring-security-web dependency from the detected spring-security-web
 * version, but only once the Spring core and spring-web recommendations allow it. The check is a
 * chain of early exits, and each exit ends with one write to RECOMMENDED_SPRING_SECURITY_WEB. That
 * write is one of: skipped, a forwarded detection error, not detected, a version-check exception,
 * or a dependency built from the detected version. Nothing goes to the reporter, so later rules
 * read the outcome from the shared Facts.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_CORE;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_SECURITY_WEB;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_WEB;
import static com.zalviren.cover.config.ConfigurationKeys.SPRING_SECURITY_WEB;
import static com.zalviren.cover.config.DependencyDetector.SECURITY_WEB;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.vdurmont.semver4j.Semver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SpringSecurityWebRule extends RecommendationRule {

  public SpringSecurityWebRule() {
    super(builder().produces(RECOMMENDED_SPRING_SECURITY_WEB)
                   .uses(

                       SPRING_SECURITY_WEB, RECOMMENDED_SPRING_CORE, RECOMMENDED_SPRING_WEB));
  }

  @Override
  protected final void check(Facts ctx, Reporter reporter) {
    // && binds tighter than ||, so the spring-web error test (error present, origin present, and a
    // not-detected or skipped message) forms one term, and any one of the three terms leads to the
    // skip.
    if (!SpringRuleUtils.isSpringSatisfied(ctx) ||
        // skip when spring-web was not detected or its detection was skipped
        ctx.hasErrors(RECOMMENDED_SPRING_WEB) &&
            RECOMMENDED_SPRING_WEB.getOrigin(ctx).isPresent() &&
            RECOMMENDED_SPRING_WEB.getError(ctx)
                .filter(e -> e instanceof BaseException)
                .map(e -> ((BaseException) e).getBaseMessage())
                .filter(message -> message instanceof FactNotDetectedMessage
                    || message instanceof FactDetectionSkippedMessage)
                .isPresent()
        // skip when there is no spring-web recommendation
        || !ctx.hasValues(RECOMMENDED_SPRING_WEB)) {
      RECOMMENDED_SPRING_SECURITY_WEB.markSkipped(ctx);
      return;
    }

    // A detection error for spring-security-web becomes this rule's result as the same error
    // object.
    if (ctx.hasErrors(SPRING_SECURITY_WEB)) {
      RECOMMENDED_SPRING_SECURITY_WEB.set(ctx, SPRING_SECURITY_WEB.getError(ctx).get());
      return;
    }

    if (!ctx.hasValues(SPRING_SECURITY_WEB)) {
      RECOMMENDED_SPRING_SECURITY_WEB.markNotDetected(ctx);
      return;
    }

    Optional<Dependency> recommendedDependency = SpringRuleUtils.findRecommendedDependency(ctx);

    Semver version = SPRING_SECURITY_WEB.getValue(ctx).get();

    if (recommendedDependency.isPresent()) {
      final Map<String, Semver> dependencyToMax;

      try {
        // LinkedHashMap keeps insertion order, so the recommended Spring dependency's entry comes
        // before the spring-security-web entry.
        dependencyToMax = new LinkedHashMap<>();
        dependencyToMax.put(recommendedDependency.get().getArtifactId(),
            recommendedDependency.get().getVersion());
        dependencyToMax.put("spring-security-web", version);
        // Only a BaseException from this call changes the outcome; when it returns normally, the
        // detected version is recommended below as it stands.
        SpringRuleUtils.applyVersions(dependencyToMax, "spring-security-web");
      } catch (BaseException e) {
        RECOMMENDED_SPRING_SECURITY_WEB
            .set(ctx, e);
        return;
      }
    }

    RECOMMENDED_SPRING_SECURITY_WEB.set(ctx,
        SECURITY_WEB
            .createDependency(SPRING_SECURITY_WEB.getValue(ctx).get()));

  }
}
