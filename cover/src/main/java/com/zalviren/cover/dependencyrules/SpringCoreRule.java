/*
 * Checks the selected Spring core version against the Java version. It either records that version
 * as the recommended core or fails the recommendation with a message naming another version. check
 * sets SELECTED_DISABLED_IN_AOT_MODE on every path: false when core failed, is missing or is
 * unsupported, otherwise from the selected version. The checks run in this order: failed
 * detection, missing core, unsupported version, a version at or above CORE_REQUIRES_JAVA_17 on
 * Java before 17, and a version below the Java-dependent minimum.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_SPRING_TEST;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_DISABLED_IN_AOT_MODE;
import static com.zalviren.cover.config.ConfigurationKeys.BOOT_TEST_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.BOOT_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.CORE_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.JAVA_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.PROJECT_DEPENDENCIES;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_CORE;
import static com.zalviren.cover.config.ConfigurationKeys.TEST_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.WEB_VERSION;
import static com.zalviren.cover.config.DependencyDetector.CORE;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.bootVersionFor;
import static com.zalviren.cover.dependencyrules.SpringRuleUtils.clampVersion;
import static com.zalviren.cover.utils.VersionConstants.CORE_MIN_JAVA_11;
import static com.zalviren.cover.utils.VersionConstants.CORE_MIN_JAVA_17;
import static com.zalviren.cover.utils.VersionConstants.CORE_MIN_JAVA_20;
import static com.zalviren.cover.utils.VersionConstants.CORE_MIN_JAVA_8;
import static com.zalviren.cover.utils.VersionConstants.CORE_REQUIRES_JAVA_17;
import static com.zalviren.cover.utils.VersionConstants.CORE_UNSUPPORTED;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.SpringCompatibility;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;

import org.jetbrains.annotations.VisibleForTesting;

public final class SpringCoreRule extends RecommendationRule {
  public SpringCoreRule() {
    // The other Spring version facts only decide whether a missing core is reported as missing or
    // marked absent.
    super(
        builder()
            .produces(RECOMMENDED_CORE,
                SELECTED_DISABLED_IN_AOT_MODE)
            .uses(
                CORE_VERSION,
                WEB_VERSION, TEST_VERSION, BOOT_VERSION, BOOT_TEST_VERSION,
                DETECTED_SPRING_TEST)
            .requires(
                JAVA_VERSION,
                PROJECT_DEPENDENCIES));
  }

  /**
   * Maps the Java version's range to a minimum core version. Java outside the four ranges falls
   * through to bootVersionFor, which gives CORE_MAX_BEFORE_JAVA_17 for anything outside 8 to 21.
   */
  @VisibleForTesting
  private static Semver coreVersionFor(JavaVersion javaVersion) {
    if (javaVersion.isBetween("8", "10")) {
      return CORE_MIN_JAVA_8;
    }
    if (javaVersion.isBetween("11", "16")) {
      return CORE_MIN_JAVA_11;
    }
    if (javaVersion.isBetween("17", "19")) {
      return CORE_MIN_JAVA_17;
    }
    if (javaVersion.isBetween("20", "21")) {
      return CORE_MIN_JAVA_20;
    }
    return bootVersionFor(javaVersion);
  }

  @SuppressWarnings("unused")
  @Override
  protected final void check(Facts context, Reporter reporter) {
    // A failed core detection is passed on unchanged and ends the check.
    if (context.isFailed(CORE_VERSION)) {
      RECOMMENDED_CORE.fail(context, CORE_VERSION.getFailure(context).get());
      SELECTED_DISABLED_IN_AOT_MODE.set(context, false);
      return;
    }
    JavaVersion javaVersion = JAVA_VERSION.getValue(context).get();
    if (!context.isAvailable(CORE_VERSION)) {

      // If any other Spring fact is available, core was expected, so the message suggests the core
      // version that matches the Java version.
      if (context.isAnyAvailable(
          WEB_VERSION,
          TEST_VERSION,
          BOOT_VERSION,
          BOOT_TEST_VERSION,
          DETECTED_SPRING_TEST)) {

        RECOMMENDED_CORE.failWith(
            context,
            new MissingDependencyMessage(
                PROJECT_DEPENDENCIES.getValue(context).get(),
                Collections.singletonList(CORE.createDependency(coreVersionFor(javaVersion)))));
      } else {
        // without a core version there is nothing to recommend
        RECOMMENDED_CORE.setAbsent(context);
      }
      SELECTED_DISABLED_IN_AOT_MODE.set(context, false);
      return;
    }

    Semver selectedCoreSemverVersion = CORE_VERSION.getValue(context).get();
    // unsupported core versions are reported with the latest supported one
    if (selectedCoreSemverVersion.isGreaterThanOrEqualTo(CORE_UNSUPPORTED)) {
      // The suggested replacement is the latest core version that SpringCompatibility finds for
      // this Java version.
      RECOMMENDED_CORE.failWith(context, new UnsupportedDependencyMessage(PROJECT_DEPENDENCIES.getValue(context).get(),
          CORE.createDependency(selectedCoreSemverVersion),
          CORE.createDependency(SpringCompatibility.findLatestCoreVersion(javaVersion))));
      SELECTED_DISABLED_IN_AOT_MODE.set(context, false);
      return;
    }

    // the AOT flag is set for core 6.1.0 or higher
    SELECTED_DISABLED_IN_AOT_MODE.set(context, selectedCoreSemverVersion.isGreaterThanOrEqualTo("6.1.0"));

    // on Java before 17, recommend the highest core version that still supports it
    if (javaVersion.getMajor() < 17 && selectedCoreSemverVersion.isGreaterThanOrEqualTo(CORE_REQUIRES_JAVA_17)) {

      // The AOT flag was already set from the selected version before this failure; the suggested
      // version comes from bootVersionFor.
      RECOMMENDED_CORE.failWith(context, new DependencyIncompatibleWithJavaMessage(
          CORE.createDependency(selectedCoreSemverVersion),
          CORE.createDependency(SpringRuleUtils.bootVersionFor(javaVersion)),
          javaVersion,
          PROJECT_DEPENDENCIES.getValue(context).get(),
          false));
      return;
    }

    // A version at or above the Java minimum is kept; a lower one becomes the larger of
    // bootVersionFor and that minimum. For example, assuming a minimum of 5.3.0 and a
    // bootVersionFor result of 5.3.30, 5.2.0 becomes 5.3.30 and fails, while 5.3.10 is kept.
    Semver clampedCoreSemverVersion =
        clampVersion(selectedCoreSemverVersion, coreVersionFor(javaVersion), bootVersionFor(javaVersion));

    if (!clampedCoreSemverVersion.equals(selectedCoreSemverVersion)) {
      RECOMMENDED_CORE.failWith(context,
          new DependencyIncompatibleWithJavaMessage(
              CORE.createDependency(selectedCoreSemverVersion),
              CORE.createDependency(clampedCoreSemverVersion),
              javaVersion,
              PROJECT_DEPENDENCIES.getValue(context).get(),
              false));
    } else {
      // The selected version passed every check.
      RECOMMENDED_CORE.set(context, CORE.createDependency(selectedCoreSemverVersion));
    }

  }
}
