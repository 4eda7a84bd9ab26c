package com.zalviren.cover.utils;

import com.vdurmont.semver4j.Semver;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The versions the checks of a project compare against, under the names the checks use; the values
 * are the supported and recommended versions of {@link DefaultConfiguration}. Also where the licence
 * is kept.
 */
public final class VersionConstants {
  private VersionConstants() {}

  /** The licence directory: {@code license} in the user's home directory of the product. */
  public static Path getLicenseDirectory() {
    return DefaultConfiguration.getUserHomeDiffblueDirectory().resolve("license");
  }

  /** Where tests go when the build system names no test source directory. */
  public static final Path DEFAULT_TEST_DIRECTORY = Paths.get("src", "test", "java");

  // Spring Framework
  public static final Semver CORE_MIN_JAVA_8 = DefaultConfiguration.SPRING_CORE_MINIMUM_VERSION_FOR_JDK8;
  public static final Semver CORE_MIN_JAVA_11 = DefaultConfiguration.SPRING_CORE_MINIMUM_VERSION_FOR_JDK11;
  public static final Semver CORE_MIN_JAVA_17 = DefaultConfiguration.SPRING_CORE_MINIMUM_VERSION_FOR_JDK17;
  public static final Semver CORE_MIN_JAVA_20 = DefaultConfiguration.SPRING_CORE_MINIMUM_VERSION_FOR_JDK21;
  public static final Semver CORE_MAX_BEFORE_JAVA_17 =
      DefaultConfiguration.SPRING_CORE_RECOMMENDED_VERSION_FOR_JAVA_8_AND_11;
  public static final Semver CORE_MAX_JAVA_17 = DefaultConfiguration.SPRING_CORE_RECOMMENDED_VERSION_FOR_JAVA_17;
  public static final Semver CORE_REQUIRES_JAVA_17 =
      DefaultConfiguration.SPRING_CORE_NOT_SUPPORTED_VERSION_FOR_JAVA_8_AND_11;
  public static final Semver CORE_UNSUPPORTED = DefaultConfiguration.SPRING_CORE_NOT_SUPPORTED_ABOVE_VERSION;
  public static final Semver SPRING_TEST_MIN_VERSION = DefaultConfiguration.SPRING_TEST_MINIMUM_VERSION;
  public static final Semver MIN_INCOMPATIBLE_TEST_VERSION =
      DefaultConfiguration.SPRING_CORE_NOT_SUPPORTED_ABOVE_VERSION;
  public static final Semver MAX_CLAMP_VERSION = DefaultConfiguration.SPRING_TEST_RECOMMENDED_VERSION;

  // Spring Boot
  public static final Semver BOOT_MIN_JAVA_8 = DefaultConfiguration.SPRING_BOOT_MINIMUM_VERSION_FOR_JDK8;
  public static final Semver BOOT_MIN_JAVA_11 = DefaultConfiguration.SPRING_BOOT_MINIMUM_VERSION_FOR_JDK11;
  public static final Semver BOOT_MIN_JAVA_17 = DefaultConfiguration.SPRING_BOOT_MINIMUM_VERSION_FOR_JDK17;
  public static final Semver BOOT_MIN_JAVA_20 = DefaultConfiguration.SPRING_BOOT_MINIMUM_VERSION_FOR_JDK21;
  public static final Semver MIN_SUPPORTED_BOOT_VERSION = DefaultConfiguration.SPRING_BOOT_MINIMUM_VERSION_FOR_JDK8;
  public static final Semver BOOT_TEST_MIN_BOOT =
      DefaultConfiguration.SPRING_BOOT_MINIMUM_VERSION_TO_RECOMMEND_SPRING_BOOT_TEST;
  public static final Semver BOOT_FALLBACK = DefaultConfiguration.SPRING_BOOT_RECOMMENDED_VERSION;
  public static final Semver MAX_BOOT_VERSION = DefaultConfiguration.SPRING_BOOT_RECOMMENDED_VERSION;
  public static final Semver MAX_BOOT_VERSION_JAVA_8_TO_10 = MAX_BOOT_VERSION;
  public static final Semver MAX_BOOT_VERSION_JAVA_11_TO_16 = MAX_BOOT_VERSION;
  public static final Semver MAX_BOOT_VERSION_JAVA_17_TO_19 = MAX_BOOT_VERSION;
  public static final Semver MAX_BOOT_VERSION_JAVA_20_TO_21 = MAX_BOOT_VERSION;

  // Java EE and Jakarta EE
  public static final Semver MAX_SUPPORTED_JAVA_EE_VERSION_INCLUSIVE =
      DefaultConfiguration.JAKARTA_LATEST_SUPPORTED_VERSION;
  public static final Semver MIN_JAVA_EE_VERSION_SUPPORTING_JUNIT_JUPITER_5_12_2_OR_ABOVE_INCLUSIVE =
      DefaultConfiguration.JAKARTA_OLDEST_SUPPORTED_VERSION;
  public static final Semver MIN_JAVA_EE_VERSION_SUPPORTING_JUNIT_JUPITER_5_12_1_OR_BELOW_INCLUSIVE =
      DefaultConfiguration.JAVAEE_OLDEST_SUPPORTED_VERSION;

  // Testing frameworks and assertions
  public static final Semver JUNIT4_7_TO_12_RECOMMENDED_VERSION = DefaultConfiguration.JUNIT4_SUPPORTED_UPPER_VERSION;
  public static final Semver TESTNG_6_9_5 = DefaultConfiguration.TESTNG_MINIMUM_REQUIRED_ASSERT_THROWS;
  public static final Semver TESTNG_MAX_VERSION = DefaultConfiguration.TESTNG_SUPPORTED_UPPER_VERSION;
  public static final Semver TESTNG_MAX_VERSION_FOR_JDK_8 = DefaultConfiguration.TESTNG_SUPPORTED_UPPER_VERSION_FOR_JDK_8;
  public static final Semver HAMCREST1_MIN_REQUIRED =
      DefaultConfiguration.HAMCREST_MINIMUM_VERSION_FOR_JUNIT4_9_AND_ABOVE;
  public static final Semver HAMCREST1_LEGACY_VERSION =
      DefaultConfiguration.HAMCREST_RECOMMENDED_VERSION_FOR_JUNIT4_8_2_AND_BELOW;
  public static final Semver HAMCREST2_MIN_REQUIRED = DefaultConfiguration.HAMCREST_MINIMUM_VERSION_FOR_JUNIT_JUPITER5;
  public static final Semver HAMCREST2_MIN_FOR_TESTNG_REQUIRED = DefaultConfiguration.HAMCREST_MINIMUM_VERSION_FOR_TESTNG;

  // Mockito
  public static final Semver MOCKITO_OLDEST_SUPPORTED_ON_JDK8_AND_ABOVE = DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK8;
  public static final Semver MOCKITO_OLDEST_SUPPORTED_ON_JDK10_AND_ABOVE = DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK11;
  public static final Semver MOCKITO_OLDEST_SUPPORTED_ON_JDK17_AND_ABOVE = DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK17;
  public static final Semver MOCKITO_OLDEST_SUPPORTED_ON_JDK21_AND_ABOVE = DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK21;
  public static final Semver MOCKITO_NEWEST_SUPPORTED_ON_JDK8_AND_10 = DefaultConfiguration.MOCKITO_MAXIMUM_VERSION_FOR_JDK8;
  public static final Semver MOCKITO_NEWEST_SUPPORTED_ON_JDK11_AND_ABOVE =
      DefaultConfiguration.MOCKITO_RECOMMENDED_VERSION_FOR_JDK11_AND_ABOVE;
  public static final Semver MOCKITO_MIN_SUPPORTED_TO_USE_STATIC_SESSION =
      DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_MOCKITOSESSION;
}
