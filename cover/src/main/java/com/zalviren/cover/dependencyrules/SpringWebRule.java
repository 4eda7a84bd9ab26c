/*
 * Turns the detected spring-web version into the recommended spring-web dependency, checked
 * against the recommended Spring core dependency. Otherwise it stores a skip, a forwarded error, a
 * not-detected mark or an incompatibility message. SpringSecurityWebRule gates on this result.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_CORE;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_WEB;
import static com.zalviren.cover.config.ConfigurationKeys.SPRING_WEB;
import static com.zalviren.cover.config.DependencyDetector.WEB;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.maxVersion;
import static com.zalviren.cover.utils.VersionConstants.MIN_INCOMPATIBLE_TEST_VERSION;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.vdurmont.semver4j.Semver;

import java.util.Optional;

public final class SpringWebRule extends RecommendationRule {

  public SpringWebRule() {
    super(builder().produces(RECOMMENDED_SPRING_WEB)
        .uses(SPRING_WEB, RECOMMENDED_SPRING_CORE));
  }

  @Override
  protected final void check(Facts ctx, Reporter reporter) {
    if (!SpringRuleUtils.isSpringSatisfied(ctx)) {
      RECOMMENDED_SPRING_WEB.markSkipped(ctx);
      return;
    }

    if (ctx.hasErrors(SPRING_WEB)) {
      RECOMMENDED_SPRING_WEB.set(ctx, SPRING_WEB.getError(ctx).get());
      return;
    }

    if (!ctx.hasValues(SPRING_WEB)) {
      RECOMMENDED_SPRING_WEB.markNotDetected(ctx);
      return;
    }

    Semver version = SPRING_WEB.getValue(ctx).get();

    Optional<Dependency> springCore =
        SpringRuleUtils.findRecommendedDependency(ctx);

    if (springCore.isPresent()) {
      // minVersion comes from maxVersion over the detected and core versions. Only when the
      // detected version is below it does the result become an incompatibility that names
      // minVersion as the spring-web to use.
      Semver minVersion = maxVersion(version, springCore.get().getVersion());

      if (version.isLowerThan(minVersion)) {
        RECOMMENDED_SPRING_WEB
            .set(ctx,
                new SpringCoreIncompatibleMessage(springCore.get(),
                    WEB.createDependency(version),
                    WEB
                        .createDependency(minVersion)));
        return;
      }
    }

    // Unlike the lower-bound case, the suggested spring-web here is exactly the core's version.
    // The isPresent test is repeated because this branch sits outside the block above.
    if (springCore.isPresent() && version.isGreaterThanOrEqualTo(MIN_INCOMPATIBLE_TEST_VERSION)) {
      RECOMMENDED_SPRING_WEB.set(ctx,
          new SpringCoreIncompatibleMessage(springCore.get(),
                                            WEB.createDependency(version),
                                            WEB.createDependency(springCore.get().getVersion())));
      return;
    }

    // Without a core dependency neither bound applies, so any detected version is accepted.
    RECOMMENDED_SPRING_WEB
        .set(ctx,
            WEB
                .createDependency(SPRING_WEB.getValue(ctx).get()));
  }

}
