/*
 * Static helpers shared by the Spring recommendation rules: version clamping against limits, a
 * wrapper over SpringCompatibility checks, and recovery of a suggested core or boot dependency.
 * When a recommendation fact is not available, the recovery helpers read the suggested dependency
 * out of its failure message. This lets later rules continue from a failed recommendation.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_BOOT;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_CORE;
import static com.zalviren.cover.config.DependencyDetector.BOOT;
import static com.zalviren.cover.utils.VersionConstants.CORE_MAX_BEFORE_JAVA_17;
import static com.zalviren.cover.utils.VersionConstants.CORE_MAX_JAVA_17;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.SpringCompatibility;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.vdurmont.semver4j.Semver;

import java.util.Map;
import java.util.Optional;

/**
 * Shared checks and version helpers for the Spring dependency rules.
 */
public final class SpringRuleUtils {

  /**
   * Raises whatever checkCompatibility raises; the rules catch BaseException and record it on a
   * recommendation fact.
   */
  public static void applyVersions(Map<String, Semver> map, String conflictClue) {
    final SpringCompatibility compatibility = new SpringCompatibility(map);
    compatibility.checkCompatibility(conflictClue);
  }

  /**
   * Java 17 to 21 gets CORE_MAX_JAVA_17, and every other Java version, including those outside 8
   * to 21, gets CORE_MAX_BEFORE_JAVA_17.
   */
  public static Semver bootVersionFor(JavaVersion javaVersion) {
    if (javaVersion.isBetween("8", "16")) {
      return CORE_MAX_BEFORE_JAVA_17;
    }
    if (javaVersion.isBetween("17", "21")) {
      return CORE_MAX_JAVA_17;
    }
    return CORE_MAX_BEFORE_JAVA_17;
  }

  /**
   * Never lowers v. A version at or above major is returned as is, and a lower one becomes the
   * larger of minor and major. For example, with major 3.0.0 and minor 3.2.0, 2.5.0 becomes 3.2.0
   * and 3.4.0 stays.
   */
  public static Semver clampVersion(Semver v, Semver major, Semver minor) {
    if (!v.isLowerThan(major)) {
      return v;
    }
    return maxVersion(minor, major);
  }

  /**
   * Returns the larger of the two, and v when they are equal.
   */
  public static Semver maxVersion(Semver v, Semver lowerLimit) {
    if (v.isLowerThan(lowerLimit)) {
      return lowerLimit;
    }
    return v;
  }

  /**
   * Unlike clampVersion, this bounds the version on both sides: below major it becomes major and
   * above minor it becomes minor, so major is the floor and minor the ceiling.
   */
  public static Dependency clampDependency(Dependency dependency, Semver major, Semver minor) {
    Semver v = dependency.getVersion();
    if (v.isLowerThan(major)) {
      return dependency.withVersion(major);
    }
    if (minor.isLowerThan(v)) {
      return dependency.withVersion(minor);
    }
    return dependency;
  }

  /**
   * A failure counts as satisfied unless its message is FactNotDetectedMessage or
   * FactDetectionSkippedMessage. A failure that is not a BaseException also counts as satisfied.
   */
  public static boolean isFactSatisfied(Facts context, Fact<?> fact) {
    if (context.isFailed(fact)) {
      return fact.getFailure(context)
          .filter(BaseException.class::isInstance)
          .map(e -> ((BaseException) e).getBaseMessage())
          .map(e -> !(e instanceof FactNotDetectedMessage || e instanceof FactDetectionSkippedMessage))
          .orElse(true);
    }
    return context.isAvailable(fact);
  }

  public static boolean isSpringSatisfied(Facts context) {
    return isFactSatisfied(context, RECOMMENDED_CORE);
  }

  public static boolean isSpringBootSatisfied(Facts context) {
    return isFactSatisfied(context, RECOMMENDED_BOOT);
  }

  /**
   * An available value wins. Otherwise the suggestion inside a recognised failure message is
   * returned; for a missing-dependency message that is the first listed dependency, or empty if
   * the list is empty. Any other failure gives empty.
   */
  public static Optional<Dependency> findRecommendedDependency(Facts context) {
    if (context.isAvailable(RECOMMENDED_CORE)) {
      return RECOMMENDED_CORE.getValue(context);
    }
    if (context.isFailed(RECOMMENDED_CORE)) {
      Optional<?> reason = RECOMMENDED_CORE.getFailure(context)
          .filter(BaseException.class::isInstance)
          .map(e -> ((BaseException) e).getBaseMessage());
      if (reason.isPresent() && reason.get() instanceof DependencyIncompatibleWithJavaMessage) {
        return Optional.of(((DependencyIncompatibleWithJavaMessage) reason.get()).recommendedDependency);
      }
      if (reason.isPresent() && reason.get() instanceof MissingDependencyMessage) {
        return ((MissingDependencyMessage) reason.get()).dependencies.stream().findFirst();
      }
      if (reason.isPresent() && reason.get() instanceof UnsupportedDependencyMessage) {
        return Optional.of(((UnsupportedDependencyMessage) reason.get()).recommendedDependency);
      }
    }
    return Optional.empty();
  }

  /**
   * For a core-incompatibility failure, the boot dependency is rebuilt at the compatible
   * dependency's version; other failure messages give empty.
   */
  public static Optional<Dependency> bootRecommendedDependency(Facts context) {
    if (context.isAvailable(RECOMMENDED_BOOT)) {
      return RECOMMENDED_BOOT.getValue(context);
    }
    if (context.isFailed(RECOMMENDED_BOOT)) {
      Optional<?> reason = RECOMMENDED_BOOT.getFailure(context)
          .filter(BaseException.class::isInstance)
          .map(e -> ((BaseException) e).getBaseMessage());
      if (reason.isPresent() && reason.get() instanceof DependencyIncompatibleWithJavaMessage) {
        return Optional.of(((DependencyIncompatibleWithJavaMessage) reason.get()).recommendedDependency);
      }
      if (reason.isPresent() && reason.get() instanceof SpringCoreIncompatibleMessage) {
        return Optional.of(BOOT.createDependency(((SpringCoreIncompatibleMessage) reason.get()).compatibleDependency.getVersion()));
      }
    }
    return Optional.empty();
  }

}
