package com.zalviren.cover.utils;

import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.regex.Matcher;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration constants loaded from default-configuration.properties.
 */
public class CoverConfiguration {

  /**
   * Can't be instantiated.
   */
  private CoverConfiguration() {
  }

  /**
   * Must stay above every initializer that reads it. Static fields and blocks run in textual
   * order, and the next block fills this before any reader runs.
   */
  private static final Properties properties = new Properties();

  static {
    // If the resource is absent, getResourceAsStream returns null and Properties.load throws
    // NullPointerException. The catch below does not handle that, so class initialization fails
    // with it instead.
    try (InputStream stream =
        CoverConfiguration.class.getClassLoader().getResourceAsStream("default-configuration.properties")) {
      // Load default configuration.
      properties.load(stream);
    } catch (IOException e) {
      // Any exception escaping a static initializer fails class initialization. Every later use of
      // CoverConfiguration then throws NoClassDefFoundError.
      throw new IllegalStateException("Cannot load resource default-configuration.properties", e);
    }
  }

  /**
   * The default name of generated test class for test class "Class".
   */
  public static final String testClassNameTemplate =
      "$${CLASS}DiffblueTest".replaceAll("\\$\\$", Matcher.quoteReplacement("$"));

  static {
    // Read without keeping the values.
    "$${CLASS}DiffblueTest".replaceAll("\\$\\$", Matcher.quoteReplacement("$"));
  }

  /**
   * The default name of generated test that covers the tested method
   * name.
   */
  public static final String testNameTemplate =
      "test$${INNER}$${UNIT}$${_}$${GIVEN}$${_}$${WHEN}$${_}$${THEN}".replaceAll("\\$\\$",
          Matcher.quoteReplacement("$"));

  /**
   * Configuration option that tells agent to add assertion comments.
   */
  public static final boolean addAssertionComments = readBooleanProperty("add_assertion_comments");

  static {
    // The results are discarded, but readRequiredVersion still throws when its key is absent or
    // not a parsable version. These calls therefore make class loading fail on a bad file.
    // readBooleanProperty never throws; a missing key reads as false.
    readBooleanProperty("check_only");
    readBooleanProperty("cover_all_enums");
    readRequiredVersion("cover_annotations_minimum_version");
  }

  /**
   * The recommended version of bytebuddy supported by this version of cover.
   */
  public static final Semver bytebuddyRecommendedVersion = readRequiredVersion(
      "bytebuddy_recommended_version");

  static {
    properties.getProperty("diffblue_agent_jar_property");
    properties.getProperty("diffblue_assertion_suggestion_jar_property");
  }

  /**
   * Sub-directory used in the source repository or home directory for saving Diffblue Cover files.
   */
  @VisibleForTesting
  private static String diffblueDirectory = properties.getProperty("diffblue_directory");

  static {
    properties.getProperty("diffblue_json_build_system_file");
  }

  /**
   * Path to write diffblue's remote AI output cache to.
   */
  public static final Path remoteAiCacheDirectory = Paths.get(
      properties.getProperty("diffblue_remote_ai_cache_directory"));

  static {
    properties.getProperty("diffblue_reports_dir");
    properties.getProperty("diffblue_report_file");
    properties.getProperty("diffblue_selected_tests_file");
  }

  /**
   * Path to the Spring isolation jar.
   */
  public static final String springIsolationJar =
      properties.getProperty("diffblue_spring_isolation_jar_property");

  static {
    properties.getProperty("diffblue_maven_spy_jar_property");
    properties.getProperty("diffblue_gradle_spy_jar_property");
  }

  /**
   * The recommended version of derby.
   */
  public static final Semver derbyRecommendedVersion = readRequiredVersion(
      "derby_recommended_version");

  static {
    readBooleanProperty("emit_incomplete_tests_with_coverage");
    readBooleanProperty("enable_dummy_test");
    readBooleanProperty("enable_join_simple_tests");
    readBooleanProperty("enable_mocks");
    readBooleanProperty("enable_new_diffblue_coverage");
    readBooleanProperty("enable_new_jacoco_coverage");
    readBooleanProperty("enable_preflight_test_execution");
    readBooleanProperty("enable_sandboxing");
    readBooleanProperty("enable_spring_tests");
    readBooleanProperty("enable_spring_boot_tests");
    readBooleanProperty("mock_mocked_method_returns");
    readBooleanProperty("enable_test_validation");
    readBooleanProperty("enable_test_verification");
    readRequiredVersion("gradle_latest_supported_version");
    readRequiredVersion("gradle_required_version");
    readRequiredVersion("gradle_required_version_for_java_11");
    readRequiredVersion("gradle_required_version_for_java_17");
    readRequiredVersion("guice_latest_supported_version");
    readRequiredVersion("guice_oldest_supported_version");
    readRequiredVersion("hamcrest_minimum_version_for_junit4_9_and_above");
    readRequiredVersion("hamcrest_minimum_version_for_junit_jupiter5");
    readRequiredVersion("hamcrest_minimum_version_for_testng");
  }

  /**
   * Version of hamcrest that we recommend for JUnit 4.8.2 and below.
   */
  public static final Semver hamcrestRecommendedVersionForJunit4Below =
      readRequiredVersion("hamcrest_recommended_version_for_junit4_8_2_and_below");

  /**
   * Version of hamcrest that we recommend for JUnit Jupiter 5.
   */
  public static final Semver hamcrestRecommendedVersionForJunitJupiter5 =
      readRequiredVersion("hamcrest_recommended_version_for_junit_jupiter5");

  /**
   * Version of hamcrest that we recommend for TestNG.
   */
  public static final Semver hamcrestRecommendedVersionForTestng =
      readRequiredVersion("hamcrest_recommended_version_for_testng");

  /**
   * Duration of the index query watchdog reset period.
   */
  public static final Duration indexQueryWatchdogResetPeriod =
      parseDuration(properties.getProperty("index_query_watchdog_reset_period"));

  static {
    readBooleanProperty("include_dependent_modules");
    readBooleanProperty("inline_act_into_assert");
    readBooleanProperty("inline_arrange_into_act_assert");
    readBooleanProperty("inline_chained_member_accesses");
    readBooleanProperty("inline_constants");
    readBooleanProperty("inline_constructors");
    readRequiredVersion("jacoco_plugin_latest_support_version");
    readRequiredVersion("jacoco_plugin_minimum_version");
    readRequiredVersion("jacoco_plugin_minimum_version_for_jdk17");
    readRequiredVersion("jacoco_plugin_minimum_version_for_jdk21");
    // diffblueDirectory is declared above, so it is already set here. If it or the report key is
    // missing, Paths.get or resolve throws NullPointerException and class initialization fails.
    Paths.get(diffblueDirectory).resolve(properties.getProperty("jacoco_xml_test_report_diffblue"));
    Paths.get(diffblueDirectory).resolve(properties.getProperty("jacoco_xml_test_report_manual"));
    properties.getProperty("refactorings_yaml");
    readRequiredVersion("jakarta_latest_supported_version");
    readRequiredVersion("jakarta_oldest_supported_version");
    readRequiredVersion("javaee_oldest_supported_version");
    properties.getProperty("java_home_envvar");
  }

  /**
   * The minimum supported version of JUnit 4.13.
   */
  public static final Semver junit413SupportedLowerVersion =
      readRequiredVersion("junit4_13_supported_lower_version");

  /**
   * The maximum supported version of JUnit 4.13.
   */
  public static final Semver junit413SupportedUpperVersion =
      readRequiredVersion("junit4_13_supported_upper_version");

  /**
   * The minimum supported version of JUnit 4.
   */
  public static final Semver junit4SupportedLowerVersion =
      readRequiredVersion("junit4_supported_lower_version");

  /**
   * The maximum supported version of JUnit 4.
   */
  public static final Semver junit4SupportedUpperVersion =
      readRequiredVersion("junit4_supported_upper_version");

  /**
   * The minimum supported version of JUnit Jupiter 5 to generate JUnit Jupiter tests.
   */
  public static final Semver junitJupiterSupportedLowerVersion =
      readRequiredVersion("junit_jupiter_supported_lower_version");

  /**
   * The minimum supported version of JUnit Jupiter 5 to merge tests.
   */
  public static final Semver junitJupiterSupportedLowerMergeVersion =
      readRequiredVersion("junit_jupiter_supported_lower_merge_version");

  /**
   * The maximum supported version of JUnit Jupiter 5.
   */
  public static final Semver junitJupiterSupportedUpperVersion =
      readRequiredVersion("junit_jupiter_supported_upper_version");

  /**
   * The recommended version of the JUnit platform launcher.
   */
  public static final Semver junitPlatformLauncherRecommendedVersion =
      readRequiredVersion("junit_platform_launcher_recommended_version");

  /**
   * Suggested version of JUnit Jupiter 5.
   */
  public static final Semver junitJupiter5SuggestedVersion =
      readRequiredVersion("junit_jupiter5_suggested_version");

  /**
   * Recommended version: this is the recommended version of h2.
   */
  public static final Semver h2RecommendedVersion =
      readRequiredVersion("h2_recommended_version");

  /**
   * Recommended version: this is the recommended version of hibernate-core.
   */
  public static final Semver hibernateCoreRecommendedVersion =
      readRequiredVersion("hibernate_core_recommended_version");

  /**
   * Recommended version: this is the recommended version of hsqldb.
   */
  public static final Semver hsqldbRecommendedVersion =
      readRequiredVersion("hsqldb_recommended_version");

  static {
    readBooleanProperty("is_assert_not_equals_available");
    readBooleanProperty("keep_non_compiling_tests");
    readBooleanProperty("keep_nondeterministic_tests");
    readBooleanProperty("keep_partial_tests");
    readBooleanProperty("keep_tests_with_violations");
    readBooleanProperty("keep_tests_without_assertions");
    readBooleanProperty("keep_throwing_tests");
    readRequiredVersion("maven_latest_supported_version");
    readRequiredVersion("lombok_minimum_version");
    readRequiredVersion("lombok_recommended_version");
    readRequiredVersion("maven_required_version");
    readBooleanProperty("merge_existing_tests");
  }

  /**
   * Recommended version of Mockito supported by this Cover version for Java 11 and above.
   */
  public static final Semver mockitoRecommendedVersionForJdk11AndAbove =
      readRequiredVersion("mockito_recommended_version_for_jdk11_and_above");

  /**
   * The maximum version of Mockito supported for JDK8 by this Cover version.
   */
  private static Semver mockitoMaximumVersionForJdk8 =
      readRequiredVersion("mockito_maximum_version_for_jdk8");

  /**
   * The minimum version of Mockito supported for JDK8 by this Cover version.
   */
  public static final Semver mockitoMinimumVersionForJdk8 =
      readRequiredVersion("mockito_minimum_version_for_jdk8");

  /**
   * The minimum version of Mockito supported for JDK 11 by Cover.
   */
  public static final Semver mockitoMinimumVersionForJdk11 =
      readRequiredVersion("mockito_minimum_version_for_jdk11");

  /**
   * The minimum version of Mockito supported for JDK 17 by Cover.
   */
  public static final Semver mockitoMinimumVersionForJdk17 = readRequiredVersion(
      "mockito_minimum_version_for_jdk17");

  /**
   * The minimum version of Mockito supported for JDK 21 by Cover.
   */
  public static final Semver mockitoMinimumVersionForJdk21 = readRequiredVersion(
      "mockito_minimum_version_for_jdk21");

  static {
    readRequiredVersion("mockito_minimum_version_for_mockitosession");
    properties.getProperty("openrewrite_maven_plugin_version");
    properties.getProperty("openrewrite_gradle_plugin_version");
    properties.getProperty("cover_refactoring_recipes_version");
    properties.getProperty("cover_refactoring_recipes");
    readBooleanProperty("output_comments");
  }

  /**
   * Minimum version of Project Reactor's 'reactor-test' library.
   */
  public static final Semver reactorTestMinimumVersion =
      readRequiredVersion("reactor_test_minimum_version");

  static {
    readBooleanProperty("skeleton_tests_fallback");
    readBooleanProperty("skeleton_tests_only");
    readBooleanProperty("skip_if_service_out_of_resources");
    readRequiredVersion("spring_boot_minimum_version_for_jdk8");
    readRequiredVersion("spring_boot_minimum_version_for_jdk11");
    readRequiredVersion("spring_boot_minimum_version_for_jdk17");
    readRequiredVersion("spring_boot_minimum_version_for_jdk21");
    readRequiredVersion("spring_boot_minimum_version_for_jdk22");
    readRequiredVersion("spring_boot_recommended_version");
  }

  /**
   * The recommended version for spring-boot-test-autoconfigure supported by this version of Cover.
   */
  public static final Semver springBootTestAutoconfigureRecommendedVersion =
      readRequiredVersion("spring_boot_test_autoconfigure_recommended_version");

  static {
    readRequiredVersion("spring_boot_minimum_version_to_recommend_spring_boot_test");
    readRequiredVersion("spring_core_minimum_version_for_jdk8");
    readRequiredVersion("spring_core_minimum_version_for_jdk11");
    readRequiredVersion("spring_core_minimum_version_for_jdk17");
    readRequiredVersion("spring_core_minimum_version_for_jdk21");
    readRequiredVersion("spring_core_not_supported_above_version");
    readRequiredVersion("spring_core_recommended_version_for_java_8_and_11");
    readRequiredVersion("spring_core_not_supported_version_for_java_8_and_11");
    readRequiredVersion("spring_core_recommended_version_for_java_17");
    readBooleanProperty("spring_integration_tests_enabled");
    readRequiredVersion("spring_test_minimum_version");
    readRequiredVersion("spring_test_recommended_version");
    readBooleanProperty("stop_on_first_success");
    readRequiredVersion("surefire_minimum_version_for_junit_jupiter5");
    readRequiredVersion("surefire_minimum_version_for_junit_jupiter5point12plus");
    readRequiredVersion("surefire_minimum_version_for_junit4");
    readRequiredVersion("surefire_minimum_version_for_coverage_junit4");
    readRequiredVersion("surefire_minimum_version_for_tagging_junit4");
  }

  /**
   * The recommended version of maven surefire version to use with this version of Cover.
   */
  public static final Semver surefireRecommendedVersion =
      readRequiredVersion("surefire_recommended_version");

  /**
   * The minimum version of testng supported by Cover.
   */
  public static final Semver testngSupportedLowerVersion =
      readRequiredVersion("testng_supported_lower_version");

  /**
   * The maximum supported version of testng for generating unit tests by this version
   * of Cover.
   */
  public static final Semver testngSupportedUpperVersion =
      readRequiredVersion("testng_supported_upper_version");

  /**
   * The maximum version of TestNG supported for JDK8 by this Cover version.
   */
  public static final Semver testngSupportedUpperVersionForJdk8 =
      readRequiredVersion("testng_supported_upper_version_for_jdk8");

  static {
    readRequiredVersion("testng_minimum_required_assert_throws");
  }

  /**
   * Configuration whether timeouts for tests should be added as annotations.
   */
  public static final boolean testTimeoutAnnotations =
      readBooleanProperty("test_timeout_annotations");

  static {
    readBooleanProperty("trivial_tests_enabled");
    readBooleanProperty("use_expected_exceptions");
    readBooleanProperty("use_imports");
    // parseDuration adds the "PT" prefix, so "120s" parses as PT120S, which is 2 minutes.
    parseDuration("120s");
  }

  /**
   * Used to mark the upper limit supported for JUnit 4.13 for running tests.
   */
  public static final Semver junit413CeilingVersion = junit413SupportedUpperVersion;

  /**
   * Used to set the upper limit on the range for supported JUnit Jupiter versions for running tests.
   */
  public static final Semver junitJupiterCeilingVersion = junitJupiterSupportedUpperVersion;

  /**
   * Used to set the upper limit for Mockito versions for JDK8 to run tests.
   */
  public static final Semver mockitoCeilingVersionForJdk8 = mockitoMaximumVersionForJdk8;

  /**
   * Used to set the upper limit for TestNG versions to run tests.
   */
  public static final Semver testngCeilingVersion = testngSupportedUpperVersion;

  /**
   * 60 second timeout.
   */
  public static final Duration timeout60Seconds = parseDuration("60s");

  /**
   * 20 second timeout.
   */
  public static final Duration timeout20Seconds = parseDuration("20s");

  /**
   * 4 minute timeout.
   */
  public static final Duration timeout4Minutes = parseDuration("4m");

  static {
    Paths.get("src/test/java");
  }

  /**
   * The system temporary directory.
   */
  public static final String tempDirectory = System.getProperty("java.io.tmpdir");

  /**
   * 30 minute timeout.
   */
  public static final Duration timeout30Minutes = parseDuration("30m");

  /**
   * Boolean.parseBoolean gives true only for "true", in any letter case. A missing key, "yes" or
   * "1" all give false.
   */
  private static boolean readBooleanProperty(String key) {
    return Boolean.parseBoolean(properties.getProperty(key));
  }

  /**
   * Throws AssertionError, not an Exception, and lists every loaded property to show what the file
   * did set. LOOSE parsing accepts versions with fewer than three numeric parts. Text that still
   * fails to parse throws from the Semver constructor.
   */
  private static Semver readRequiredVersion(String key) {
    String value = properties.getProperty(key);
    if (value == null) {
      throw new AssertionError("Required property was not set: " + key
        + "\nProperties that are set: " + properties);
    }
    return new Semver(value, Semver.SemverType.LOOSE);
  }

  /**
   * Only time-of-day units fit after "PT": hours, minutes and seconds, including fractional
   * seconds. "4m" becomes PT4M, which is 240 s. A day unit such as "1d" throws
   * DateTimeParseException.
   */
  private static Duration parseDuration(String duration) {
    return Duration.parse("PT" + duration);
  }

  /**
   * Returns the working directory, taken from the DIFFBLUE_WORKING_DIRECTORY
   * environment variable if set, otherwise the current directory.
   *
   * @return path representing working folder.
   */
  public static final Path getWorkingDirectory() {
    // A set variable is returned as given, without being made absolute. Only the user.dir fallback
    // is made absolute.
    if (System.getenv("DIFFBLUE_WORKING_DIRECTORY") != null) {
      return Paths.get(System.getenv("DIFFBLUE_WORKING_DIRECTORY"));
    }
    // toAbsolutePath makes the fallback absolute against the process working directory.
    return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
  }

  /**
   * The result is absolute and normalized, as resolveDiffblueDirectory returns.
   */
  public static Path getUserHomeDiffblueDirectory() {
    return resolveDiffblueDirectory(Paths.get(System.getProperty("user.home")));
  }

  /**
   * Take a path and return a resolved absolute path to diffblue directory
   * under it.
   *
   * @param path directory for diffblue to be registered under.
   * @return absolute, normalized diffblue directory path.
   */
  public static Path resolveDiffblueDirectory(Path path) {
    // If diffblueDirectory is itself absolute, resolve returns it and ignores path. normalize
    // drops "." and ".." segments, so "/home/u/./x/.." becomes "/home/u".
    return path.resolve(diffblueDirectory).toAbsolutePath().normalize();
  }
}
