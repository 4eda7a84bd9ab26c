/*
 * Decides the spring-boot-test recommendation once the core and boot recommendations are known.
 * check skips the fact unless both are satisfied and the recommended boot version reaches
 * BOOT_TEST_MIN_BOOT, and it also skips when spring tests are explicitly enabled. A boot-test
 * version that was not detected or is missing is reported as a missing dependency at the boot
 * version. A version below the boot version is reported as incompatible. Any other version is
 * checked against the recommended core and, if that passes, recommended unchanged.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED;
import static com.zalviren.cover.config.ConfigurationKeys.BOOT_TEST_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.PROJECT_DEPENDENCIES;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_BOOT;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_BOOT_TEST;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_CORE;
import static com.zalviren.cover.config.DependencyDetector.BOOT_TEST;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.applyVersions;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.bootRecommendedDependency;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.clampVersion;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.findRecommendedDependency;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.isSpringBootSatisfied;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.isSpringSatisfied;
import static com.zalviren.cover.utils.VersionConstants.BOOT_FALLBACK;
import static com.zalviren.cover.utils.VersionConstants.BOOT_TEST_MIN_BOOT;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.DependencyDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SpringBootTestRule2 extends RecommendationRule {
  // reports spring-boot-test as missing, suggesting the given version
  private static void reportMissingBootTest(Facts context, Semver forceVersion) {
    // The failure message lists the current project dependencies next to a single spring-boot-test
    // dependency at forceVersion.
    ConfigurationKeys.RECOMMENDED_BOOT_TEST.failWith(
        context,
        new MissingDependencyMessage(
            ConfigurationKeys.PROJECT_DEPENDENCIES.getValue(context).get(),
            Collections.singletonList(DependencyDetector.BOOT_TEST.createDependency(forceVersion))));
  }

  // suggest boot test version
  public SpringBootTestRule2() {
    // Only PROJECT_DEPENDENCIES is required; the other facts may be absent, and check handles that
    // through isAvailable and isFailed.
    super(
        builder()
            .produces(RECOMMENDED_BOOT_TEST)
            .uses(BOOT_TEST_VERSION, RECOMMENDED_BOOT, RECOMMENDED_CORE, SPECIFIED_SPRING_TESTS_ENABLED)
            .requires(PROJECT_DEPENDENCIES));
  }

  @SuppressWarnings("unused")
  @Override
  protected final void check(Facts context, Reporter reporter) {
    // Satisfied means available, or failed for a reason other than not detected or skipped. A core
    // or boot recommendation that failed with an incompatibility therefore still lets this rule
    // run.
    if (!isSpringSatisfied(context) || !isSpringBootSatisfied(context)) {
      RECOMMENDED_BOOT_TEST.skip(context);
      return;
    }

    Optional<Dependency> recommendedBootDep = bootRecommendedDependency(context);
    // This is false when no boot recommendation can be recovered, so a true value also means
    // recommendedBootDep is present.
    boolean isBootUpgraded = recommendedBootDep.map(Dependency::getVersion).map(v -> v.isGreaterThanOrEqualTo(BOOT_TEST_MIN_BOOT)).orElse(false);

    if (!isBootUpgraded || SPECIFIED_SPRING_TESTS_ENABLED.isTrue(context)) {
      RECOMMENDED_BOOT_TEST.skip(context);
      return;
    }

    recommendedBootDep = bootRecommendedDependency(context);

    // if we failed to detect the version, we might still use a compatible version
    if (context.isFailed(BOOT_TEST_VERSION)) {
      Optional<?> bootTestFailure = BOOT_TEST_VERSION.getFailure(context);
      // Takes the message of a BaseException failure; any other failure type gives an empty reason
      // and leads to copying the failure.
      Optional<?> reason = bootTestFailure
          .filter(BaseException.class::isInstance)
          .map(e -> ((BaseException)e).getBaseMessage());
      // we might proceed only if compatible boot dependency is present
      if (reason.isPresent() && reason.get() instanceof FactNotDetectedMessage && recommendedBootDep.isPresent()) {
        reportMissingBootTest(context, recommendedBootDep.get().getVersion());
        return;
      }
      // The original failure is copied to the recommendation unchanged.
      RECOMMENDED_BOOT_TEST.fail(context, BOOT_TEST_VERSION.getFailure(context).get());
      return;
    } else if (!context.isAvailable(BOOT_TEST_VERSION)) {
      // if no boot test found, report missing version
      reportMissingBootTest(context, recommendedBootDep.get().getVersion());
      return;
    }

    Semver actualBootTestVersion = BOOT_TEST_VERSION.getValue(context).get();

    if (recommendedBootDep.isPresent()) {
      // ensure boot test is not outdated
      Semver minBootTestVersion = clampVersion(actualBootTestVersion, recommendedBootDep.get().getVersion(), BOOT_FALLBACK);
      // clampVersion returns the actual version when it is at least the boot version, and
      // otherwise the larger of BOOT_FALLBACK and the boot version. For example, with boot 3.2.0,
      // a boot test at 3.3.0 passes, while one at 3.0.0 gets a minimum of at least 3.2.0 and
      // fails.
      if (actualBootTestVersion.isLowerThan(minBootTestVersion)) {
        RECOMMENDED_BOOT_TEST.failWith(context, new SpringCoreIncompatibleMessage(
            recommendedBootDep.get(),
            BOOT_TEST.createDependency(actualBootTestVersion),
            BOOT_TEST.createDependency(minBootTestVersion)));
        return;
      }

      Optional<Dependency> core = findRecommendedDependency(context);
      // Without a recoverable core dependency the compatibility check is skipped.
      if (core.isPresent()) {
        try {
          // Insertion order puts the core artifact first and spring-boot-test second in the map
          // given to the check.
          Map<String, Semver> versions = new LinkedHashMap<>();
          versions.put(core.get().getArtifactId(), core.get().getVersion());
          versions.put("spring-boot-test", actualBootTestVersion);
          applyVersions(versions, "spring-boot-test");
        } catch (BaseException e) {
          ConfigurationKeys.RECOMMENDED_BOOT_TEST.fail(context, e);
          return;
        }
      }
    }

    // Reaching this line means the version is not below the boot version and any core check
    // passed, so the detected version is recommended as is.
    RECOMMENDED_BOOT_TEST.set(context, BOOT_TEST.createDependency(BOOT_TEST_VERSION.getValue(context).get()));
  }
}
