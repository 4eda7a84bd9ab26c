package com.zalviren.cover.config;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.rules.Fact;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The Spring artefacts that the checks look for on the class path: each with the key of the
 * version detected and the key of the dependency recommended.
 */
public enum DependencyDetector {
  CORE(DependencyType.SPRING_CORE, ConfigurationKeys.SPRING_CORE,
      ConfigurationKeys.RECOMMENDED_SPRING_CORE),
  WEB(DependencyType.SPRING_WEB, ConfigurationKeys.SPRING_WEB,
      ConfigurationKeys.RECOMMENDED_SPRING_WEB),
  SECURITY_WEB(DependencyType.SPRING_SECURITY_WEB, ConfigurationKeys.SPRING_SECURITY_WEB,
      ConfigurationKeys.RECOMMENDED_SPRING_SECURITY_WEB),
  TEST(DependencyType.SPRING_TEST, CommonsFacts.DETECTED_SPRING_TEST,
      ConfigurationKeys.RECOMMENDED_SPRING_TEST),
  BOOT(DependencyType.SPRING_BOOT, ConfigurationKeys.SPRING_BOOT,
      ConfigurationKeys.RECOMMENDED_SPRING_BOOT),
  BOOT_TEST(DependencyType.SPRING_BOOT_TEST, ConfigurationKeys.SPRING_BOOT_TEST,
      ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST),
  BOOT_TEST_AUTOCONFIGURE(DependencyType.SPRING_BOOT_TEST_AUTOCONFIGURE,
      ConfigurationKeys.SPRING_BOOT_TEST_AUTOCONFIGURE,
      ConfigurationKeys.RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE);

  private final DependencyType type;
  private final Fact<Semver> detectedFact;
  private final Fact<Dependency> recommendedFact;

  DependencyDetector(DependencyType type, Fact<Semver> detectedFact,
      Fact<Dependency> recommendedFact) {
    this.type = type;
    this.detectedFact = detectedFact;
    this.recommendedFact = recommendedFact;
  }

  public DependencyType getType() {
    return type;
  }

  public Fact<Semver> getDetectedFact() {
    return detectedFact;
  }

  public Fact<Dependency> getRecommendedFact() {
    return recommendedFact;
  }

  /** This artefact in the given version. */
  public Dependency createDependency(Semver version) {
    return type.makeDependency(version);
  }

  public static List<Fact<Semver>> getAllDetectedFacts() {
    return Arrays.stream(values()).map(DependencyDetector::getDetectedFact)
        .collect(Collectors.toList());
  }

  public static List<Fact<Dependency>> getAllRecommendedFacts() {
    return Arrays.stream(values()).map(DependencyDetector::getRecommendedFact)
        .collect(Collectors.toList());
  }
}
