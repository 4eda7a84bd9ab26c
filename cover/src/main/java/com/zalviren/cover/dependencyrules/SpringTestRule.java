/*
 * Decides the recommended spring-test dependency, or a message explaining why none can be used,
 * from the detected spring-test version and the recommended Spring dependency. check first gates
 * on Spring being satisfied, on a minimum Spring version and on the tests-enabled flag. It then
 * turns an undetected spring-test into a missing-dependency message through
 * reportMissingDependency and forwards other detection errors. Last, it compares the detected
 * version against bounds derived from the Spring version. Every path stores one result in
 * RECOMMENDED_SPRING_TEST.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_SPRING_TEST;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED;
import static com.zalviren.cover.config.ConfigurationKeys.BUILD_SYSTEM_NAME;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_CORE;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SPRING_TEST;
import static com.zalviren.cover.config.DependencyDetector.TEST;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.maxVersion;
import static com.zalviren.cover.utils.VersionConstants.MAX_CLAMP_VERSION;
import static com.zalviren.cover.utils.VersionConstants.MIN_INCOMPATIBLE_TEST_VERSION;
import static com.zalviren.cover.utils.VersionConstants.SPRING_TEST_MIN_VERSION;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.Optional;

public final class SpringTestRule extends RecommendationRule {


  public SpringTestRule() {
    // BUILD_SYSTEM_NAME is required because reportMissingDependency reads it with get() to build
    // the missing-dependency message for that build tool.
    super(builder()
        .produces(RECOMMENDED_SPRING_TEST)
        .uses(DETECTED_SPRING_TEST,
            RECOMMENDED_SPRING_CORE,
            SPECIFIED_SPRING_TESTS_ENABLED)
        .requires(BUILD_SYSTEM_NAME));
  }

  /**
   * With a Spring dependency known, it suggests a spring-test version derived by maxVersion from
   * the Spring version and MAX_CLAMP_VERSION. Without one, it stores the given failure instead, so
   * the caller chooses which error stands for a missing spring-test.
   */
  private void reportMissingDependency(Facts ctx,
                                       Optional<Dependency> springVersion,
                                       Throwable messageForDetectionFailure) {
    if (springVersion.isPresent()) {
      RECOMMENDED_SPRING_TEST.set(ctx,
          new MissingDependencyMessage(BUILD_SYSTEM_NAME
              .getValue(ctx)
              .get(), Collections
                  .singletonList(TEST
                      .createDependency(maxVersion(springVersion.get().getVersion(),
                          MAX_CLAMP_VERSION)))));
      return;
    }
    RECOMMENDED_SPRING_TEST.set(ctx, messageForDetectionFailure);
  }

  @Override
  protected final void check(Facts ctx, Reporter reporter) {
    // The skip also happens when no recommended Spring dependency exists, because orElse(false)
    // makes the version test fail. The enabled flag forces a skip only when isFalse holds, so any
    // other state of it lets the check go on.
    if (!SpringRuleUtils.isSpringSatisfied(ctx) ||
        // spring-test is only recommended from a minimum Spring version on
        !(SpringRuleUtils
            .findRecommendedDependency(ctx)
            .map(dependency -> dependency.getVersion().isGreaterThanOrEqualTo(SPRING_TEST_MIN_VERSION))
            .orElse(false) &&
            !SPECIFIED_SPRING_TESTS_ENABLED.isFalse(ctx))) {
      RECOMMENDED_SPRING_TEST.markSkipped(ctx);
      return;
    }

    Optional<Dependency> springDependency =
        SpringRuleUtils.findRecommendedDependency(ctx);

    if (ctx.hasErrors(DETECTED_SPRING_TEST)) {
      Optional<?> detectionMessage = DETECTED_SPRING_TEST
          .getError(ctx)
          .filter(e -> e instanceof BaseException)
          .map(e -> ((BaseException) e).getBaseMessage());

      // a spring-test that was not detected is reported as a missing dependency
      if (detectionMessage.isPresent() &&
          detectionMessage.get() instanceof FactNotDetectedMessage) {
        // The original detection error is passed along, so that without a Spring dependency it is
        // stored exactly as it was detected.
        reportMissingDependency(ctx,
            springDependency,
            DETECTED_SPRING_TEST.getError(ctx).get());
        return;
      }
      // report other errors for Spring Test
      RECOMMENDED_SPRING_TEST
          .set(ctx, DETECTED_SPRING_TEST.getError(ctx).get());
      return;
    }

    if (!ctx.hasValues(DETECTED_SPRING_TEST)) {
      // No error and no value is treated like not detected, with a fresh FactNotDetectedMessage as
      // the fallback result.
      reportMissingDependency(ctx,
          springDependency,
          new BaseException(new FactNotDetectedMessage()));
      return;
    }

    Semver version = DETECTED_SPRING_TEST.getValue(ctx).get();

    if (springDependency.isPresent()) {
      // Example: if maxVersion gives 5.3.0 for a detected 5.2.0, then 5.2.0 is lower, and the
      // message names 5.3.0 as the spring-test version to use.
      Semver minVersion = maxVersion(version, springDependency.get().getVersion());

      if (version.isLowerThan(minVersion)) {
        RECOMMENDED_SPRING_TEST
            .set(ctx,
                new SpringCoreIncompatibleMessage(springDependency.get(),
                    TEST.createDependency(version),
                    TEST
                        .createDependency(minVersion)));
        return;
      }

      // Versions at or above MIN_INCOMPATIBLE_TEST_VERSION are rejected too, and the suggestion
      // here is the same Spring-based version that reportMissingDependency offers.
      if (version.isGreaterThanOrEqualTo(MIN_INCOMPATIBLE_TEST_VERSION)) {
        RECOMMENDED_SPRING_TEST.set(ctx,
            new SpringCoreIncompatibleMessage(springDependency.get(),
                TEST
                    .createDependency(version),
                TEST
                    .createDependency(maxVersion(springDependency.get().getVersion(),
                        MAX_CLAMP_VERSION))));
        return;
      }
    }

    // Reached when the version passes both checks, or when no Spring dependency is known, in which
    // case the detected version is recommended unchecked.
    RECOMMENDED_SPRING_TEST
        .set(ctx,
            TEST
                .createDependency(DETECTED_SPRING_TEST.getValue(ctx).get()));
  }

}
