/*
 * Derives recommended versions for the Spring dependencies from the detected ones and records each
 * as a recommendation fact or as a failure. check first copies every detector's detected version
 * into an EnumMap, where a failed detection becomes an empty entry. It then clones that map and
 * adjusts the clone in place: web and test against the recommended core, boot against a
 * Java-dependent minimum, and boot test against boot. Compatibility checks run through
 * SpringCompatibility on the DEPENDENCY_VERSIONS fact, and a BaseException from them fails the web
 * or boot recommendation. A final pass sets the remaining recommendation facts from the adjusted
 * map or marks them absent.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_SPRING_TEST;
import static com.zalviren.cover.config.ConfigurationKeys.BOOT_TEST_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.BOOT_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.CORE_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.DEPENDENCY_VERSIONS;
import static com.zalviren.cover.config.ConfigurationKeys.JAVA_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.PROJECT_DEPENDENCIES;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_BOOT;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_BOOT_TEST;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_CORE;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_DATA;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_SECURITY;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_TEST;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_WEB;
import static com.zalviren.cover.config.ConfigurationKeys.RECOMMENDED_WEBMVC;
import static com.zalviren.cover.config.ConfigurationKeys.TEST_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.WEB_VERSION;
import static com.zalviren.cover.config.DependencyDetector.BOOT;
import static com.zalviren.cover.config.DependencyDetector.BOOT_TEST;
import static com.zalviren.cover.config.DependencyDetector.TEST;
import static com.zalviren.cover.config.DependencyDetector.WEB;
import static com.zalviren.cover.utils.VersionConstants.BOOT_FALLBACK;
import static com.zalviren.cover.utils.VersionConstants.BOOT_MIN_JAVA_11;
import static com.zalviren.cover.utils.VersionConstants.BOOT_MIN_JAVA_17;
import static com.zalviren.cover.utils.VersionConstants.BOOT_MIN_JAVA_20;
import static com.zalviren.cover.utils.VersionConstants.BOOT_MIN_JAVA_8;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.DependencyDetector;
import com.zalviren.cover.config.SpringCompatibility;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.vdurmont.semver4j.Semver;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class SpringRecommendationRule extends RecommendationRule {

  public SpringRecommendationRule() {
    // Registers the seven recommendation facts as outputs. The detected versions and the
    // recommended core are listed under uses. The dependency version map, project dependencies and
    // Java version are listed under requires, and the helpers below read them with unchecked get()
    // calls.
    super(
        builder()
            .produces(
                RECOMMENDED_BOOT,
                RECOMMENDED_BOOT_TEST, RECOMMENDED_SECURITY, RECOMMENDED_TEST, RECOMMENDED_WEB, RECOMMENDED_DATA, RECOMMENDED_WEBMVC)
            .uses(
                CORE_VERSION, BOOT_VERSION, BOOT_TEST_VERSION, DETECTED_SPRING_TEST,
                WEB_VERSION, TEST_VERSION,
                RECOMMENDED_CORE)
            .requires(
                DEPENDENCY_VERSIONS,
                PROJECT_DEPENDENCIES,
                JAVA_VERSION));
  }

  /**
   * Replaces the detector's entry with its mapped version; an empty or missing entry becomes empty.
   */
  private static void mapVersion(
      DependencyDetector detector,
      EnumMap<DependencyDetector, Optional<Semver>> map,
      Function<? super Semver, ? extends Semver> mapper) {
    // getOrDefault gives empty for a missing key, so after mapping the detector always has an
    // entry and later versions.get calls for it return an Optional rather than null. The mapper
    // runs only on a present version.
    map.put(detector, map.getOrDefault(detector, Optional.empty()).map(mapper));
  }

  /**
   * The check runs on the DEPENDENCY_VERSIONS fact, not on the adjusted versions map, and returns
   * nothing. The callers in check catch the BaseException it raises and record it on a
   * recommendation fact.
   */
  private void applyVersions(Facts context, String conflictClue) {
    final Map<String, Semver> map = versionMap(context);
    final SpringCompatibility compatibility = new SpringCompatibility(map);
    compatibility.checkCompatibility(conflictClue);
  }

  /**
   * Unwraps the fact with an unchecked get(); DEPENDENCY_VERSIONS is listed under requires in the
   * constructor.
   */
  private static Map<String, Semver> versionMap(Facts context) {
    return DEPENDENCY_VERSIONS.get(context).get();
  }

  private static JavaVersion detectedDependency(Facts context) {
    return JAVA_VERSION.get(context).get();
  }

  /**
   * Keeps requiredVersion when it is at least bootVersion. A lower version is replaced by
   * SpringRuleUtils.bootVersionFor, so the replacement depends only on the Java version and not on
   * bootVersion.
   */
  private static Semver adjustVersion(Semver requiredVersion, Semver bootVersion, JavaVersion javaVersion) {
    if (requiredVersion.compareTo(bootVersion) < 0) {
      return SpringRuleUtils.bootVersionFor(javaVersion);
    }
    return requiredVersion;
  }

  /**
   * A version below minVersion becomes BOOT_FALLBACK, not minVersion. For example, with a minimum
   * of 2.7.0, 2.5.0 becomes BOOT_FALLBACK while 3.1.0 is kept.
   */
  private static Semver atLeast(Semver requiredVersion, Semver minVersion) {
    if (requiredVersion.compareTo(minVersion) < 0) {
      return BOOT_FALLBACK;
    }
    return requiredVersion;
  }

  @SuppressWarnings("unused")
  @Override
  protected final void check(Facts context, Reporter reporter) {
    // resolving versions for spring dependencies: Spring Core, Spring Boot, Spring Security, Spring Test, Spring Boot Test

    final EnumMap<DependencyDetector, Optional<Semver>> detected = new EnumMap<>(DependencyDetector.class);

    // A failed detection gets an empty entry, a detected value gets that value, and a detector
    // with neither gets no entry at all. The getOrDefault calls below treat the last two cases
    // alike.
    for (DependencyDetector detector : DependencyDetector.values()) {
      if (detector.getDetectedFact().getFailure(context).isPresent()) {
        detected.put(detector, Optional.empty());
      } else if (detector.getDetectedFact().get(context).isPresent()) {
        detected.put(detector, Optional.of(detector.getDetectedFact().get(context).get()));
      }
    }

    // detected keeps the original versions for the boot comparison and the final pass, while
    // versions is changed in place.
    final EnumMap<DependencyDetector, Optional<Semver>> versions = new EnumMap<>(detected);

    if (context.isAvailable(RECOMMENDED_CORE)) {
      final Dependency coreDep = RECOMMENDED_CORE.get(context).get();

      // JAVA_VERSION is read inside the lambda, so only when a web version is present.
      mapVersion(WEB, versions, v -> adjustVersion(v, coreDep.getVersion(), JAVA_VERSION.get(context).get()));

      try {
        // If this check throws, the test mapping below is skipped and the test entry keeps its
        // detected version.
        applyVersions(context, "spring-security-web");

        // test versions follow the same adjustment once the web versions are compatible
        mapVersion(TEST, versions, v -> adjustVersion(v, coreDep.getVersion(), JAVA_VERSION.get(context).get()));
      } catch (BaseException e) {
        // The failure goes to RECOMMENDED_WEB, and check continues with the boot step.
        RECOMMENDED_WEB.fail(context, e);
      }
    }

    // Runs only when boot was detected without failure, because a failed detection left an empty
    // entry.
    if (detected.getOrDefault(BOOT, Optional.empty()).isPresent()) {
      mapVersion(
          BOOT,
          versions,
          v -> {
            final JavaVersion javaVersion = detectedDependency(context);
            // The minimum boot version is chosen by the Java version's range, and a Java version
            // outside all four ranges gets BOOT_FALLBACK as its minimum.
            final Semver minVersion =
                javaVersion.isBetween("8", "10") ? BOOT_MIN_JAVA_8 :
                javaVersion.isBetween("11", "16") ? BOOT_MIN_JAVA_11 :
                javaVersion.isBetween("17", "19") ? BOOT_MIN_JAVA_17 :
                javaVersion.isBetween("20", "21") ? BOOT_MIN_JAVA_20 :
                BOOT_FALLBACK;
            return atLeast(v, minVersion);
          });

      // These are Optional values compared by equality. They differ only when atLeast replaced the
      // detected boot version; then the message carries both versions and no compatibility check
      // runs.
      if (!versions.get(BOOT).equals(detected.get(BOOT))) {
        RECOMMENDED_BOOT.failWith(
            context,
            new DependencyIncompatibleWithJavaMessage(
                BOOT.createDependency(detected.get(BOOT).get()),
                BOOT.createDependency(versions.get(BOOT).get()),
                detectedDependency(context),
                PROJECT_DEPENDENCIES.get(context).get(),
                false));
      } else {
        // check boot against the detected versions
        try {
          // The boot-test adjustment below happens only if this check does not throw. A boot-test
          // version below the boot version becomes BOOT_FALLBACK.
          applyVersions(context, "spring-boot");

          // boot test versions lower than boot are raised
          mapVersion(BOOT_TEST, versions, v -> atLeast(v, versions.get(BOOT).get()));
        } catch (BaseException e) {
          RECOMMENDED_BOOT.fail(context, e);
        }
      }
    }

    // A recommendation already present in the context is left as it is, so this pass only fills
    // facts not yet set.
    for (DependencyDetector detector : DependencyDetector.values()) {
      if (detector.getRecommendedFact().peek(context).isPresent()) {
        continue;
      }

      final Optional<Semver> version = detected.getOrDefault(detector, Optional.empty());
      // A failed or missing detection yields an absent recommendation.
      if (!version.isPresent()) {
        detector.getRecommendedFact().setAbsent(context);
        continue;
      }

      // This entry is present: detected had a value for this detector, the copy kept it, and
      // mapVersion only maps present values.
      final Optional<Semver> recommendedVersion = versions.get(detector);
      assert recommendedVersion.isPresent() : "recommended version should exist";

      assert !detector.getRecommendedFact().peek(context).isPresent() : String.format("%s is already set", detector.getRecommendedFact());
      // The recommendation uses the adjusted version from versions, not the detected one.
      detector.getRecommendedFact().set(context, detector.createDependency(recommendedVersion.get()));
    }
  }
}
