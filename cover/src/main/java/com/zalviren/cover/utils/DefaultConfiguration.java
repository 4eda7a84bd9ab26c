/*
 * Loads a properties resource from the classpath once, when the class is first initialized, and
 * turns its entries into public static constants of type boolean, Semver, String, Path and
 * Duration, alongside some values fixed in the code. The static block fills the shared Properties
 * object before any field initializer below it runs, and every typed load helper reads from that
 * object, so the textual order of declarations matters. Failures while loading or parsing surface
 * during class initialization, which makes the whole class unusable rather than leaving a single
 * field unset. The remaining static methods build durations from a short form and resolve working
 * and per-user directories from environment variables and system properties.
 */
package com.zalviren.cover.utils;

import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

/**
 * Uses the file default-configuration.properties to set a range of default values
 * that are exposed as public static final fields.
 */
public class DefaultConfiguration {
  /**
   * Looked up through the class loader, so the name is taken from the classpath root rather than
   * relative to this class's package.
   */
  private static final String PROPERTIES_FILE_NAME = "default-configuration.properties";

  // suppress instantiation
  private DefaultConfiguration() {}

  /**
   * Shared by every load helper and filled once by the static block below. Static initializers run
   * in textual order, so this field must come before that block, and that block before any field
   * that calls a load helper, or the helpers would read an empty map.
   */
  private static final Properties properties = new Properties();

  static {
    // Try-with-resources closes the stream once loading ends; keys become readable only after this
    // block completes, which is why every property-backed field is declared further down.
    try (InputStream stream =
        DefaultConfiguration.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME)) {
      properties.load(stream);
    } catch (IOException e) {
      // An exception escaping a static initializer is rethrown as ExceptionInInitializerError on
      // first use of the class, and later uses get NoClassDefFoundError, so an unreadable resource
      // stops every caller.
      throw new IllegalStateException("Cannot load resource " + PROPERTIES_FILE_NAME, e);
    }
  }

  /**
   * Boolean.parseBoolean yields true only for the text "true" in any letter case; a missing key
   * (null) or any other value such as "yes" or "1" gives false without an error.
   */
  private static boolean loadBoolean(String property) {
    return Boolean.parseBoolean(properties.getProperty(property));
  }

  private static int loadInteger(String property) {
    return Integer.parseInt(properties.getProperty(property));
  }

  private static Semver loadVersion(String property) {
    String propertyValue = properties.getProperty(property);
    // A missing key fails fast here, unlike in the boolean helper; the message appends the whole
    // loaded map through its toString so the log shows which keys were present.
    if (propertyValue == null) {
      throw new AssertionError(
          "Required property was not set: " + property + "\nProperties that are set: " + properties);
    }
    // LOOSE mode in semver4j accepts versions with missing minor or patch parts, such as "4.13",
    // which strict parsing would reject; a value it still cannot parse makes the constructor throw
    // during class initialization.
    return new Semver(propertyValue, Semver.SemverType.LOOSE);
  }

  /**
   * Prepends "PT" and lets Duration.parse, which ignores letter case, read the rest: "30s" becomes
   * "PT30s", 30 seconds, and "4m" becomes "PT4m", 4 minutes. Only hour, minute and second units
   * are valid after the T, so "1d" throws DateTimeParseException, as does null, which becomes
   * "PTnull".
   */
  public static Duration parseDuration(String value) {
    // Use a simpler format (e.g., "30s" instead of "PT30S")
    return Duration.parse("PT" + value);
  }

  /**
   * A missing key reaches parseDuration as null and fails with DateTimeParseException during class
   * initialization.
   */
  private static Duration loadDuration(String property) {
    return parseDuration(properties.getProperty(property));
  }

  // Boolean properties
  public static final boolean ADD_ASSERTION_COMMENTS = loadBoolean("add_assertion_comments");
  /**
   * Each flag below is false when its key is absent or misspelled, since loadBoolean never throws,
   * so a renamed key silently turns a feature off instead of failing at startup.
   */
  public static final boolean CHECK_ONLY = loadBoolean("check_only");
  public static final boolean COVER_ALL_ENUMS = loadBoolean("cover_all_enums");
  public static final boolean ENABLE_DUMMY_TEST = loadBoolean("enable_dummy_test");
  public static final boolean ENABLE_JOIN_SIMPLE_TESTS = loadBoolean("enable_join_simple_tests");
  public static final boolean ENABLE_MOCKS = loadBoolean("enable_mocks");
  public static final boolean ENABLE_SANDBOXING = loadBoolean("enable_sandboxing");
  public static final boolean ENABLE_SPRING_TESTS = loadBoolean("enable_spring_tests");
  public static final boolean ENABLE_TEST_VALIDATION = loadBoolean("enable_test_validation");
  public static final boolean ENABLE_PREFLIGHT_TEST_EXECUTION = loadBoolean("enable_preflight_test_execution");
  public static final boolean ENABLE_TEST_VERIFICATION = loadBoolean("enable_test_verification");
  public static final boolean ENABLE_TRACE = loadBoolean("enable_trace");
  public static final boolean INCLUDE_DEPENDENT_MODULES = loadBoolean("include_dependent_modules");
  public static final boolean INLINE_ACT_INTO_ASSERT = loadBoolean("inline_act_into_assert");
  public static final boolean INLINE_ARRANGE_INTO_ACT_ASSERT = loadBoolean("inline_arrange_into_act_assert");
  public static final boolean INLINE_CHAINED_MEMBER_ACCESSES = loadBoolean("inline_chained_member_accesses");
  public static final boolean INLINE_CONSTANTS = loadBoolean("inline_constants");
  public static final boolean INLINE_CONSTRUCTORS = loadBoolean("inline_constructors");
  public static final boolean IS_ASSERT_NOT_EQUALS_AVAILABLE = loadBoolean("is_assert_not_equals_available");
  public static final boolean KEEP_NON_COMPILING_TESTS = loadBoolean("keep_non_compiling_tests");
  public static final boolean KEEP_NONDETERMINISTIC_TESTS = loadBoolean("keep_nondeterministic_tests");
  public static final boolean KEEP_PARTIAL_TESTS = loadBoolean("keep_partial_tests");
  public static final boolean KEEP_TESTS_WITH_VIOLATIONS = loadBoolean("keep_tests_with_violations");
  public static final boolean KEEP_TESTS_WITHOUT_ASSERTIONS = loadBoolean("keep_tests_without_assertions");
  public static final boolean KEEP_THROWING_TESTS = loadBoolean("keep_throwing_tests");
  public static final boolean MERGE_EXISTING_TESTS = loadBoolean("merge_existing_tests");
  public static final boolean OUTPUT_COMMENTS = loadBoolean("output_comments");
  public static final boolean SKELETON_TESTS_FALLBACK = loadBoolean("skeleton_tests_fallback");
  public static final boolean SKELETON_TESTS_ONLY = loadBoolean("skeleton_tests_only");
  public static final boolean SKIP_IF_SERVICE_OUT_OF_RESOURCES = loadBoolean("skip_if_service_out_of_resources");
  public static final boolean SPRING_INTEGRATION_TESTS_ENABLED =
      loadBoolean("spring_integration_tests_enabled");
  public static final boolean STOP_ON_FIRST_SUCCESS = loadBoolean("stop_on_first_success");
  public static final boolean TEST_TIMEOUT_ANNOTATIONS = loadBoolean("test_timeout_annotations");
  public static final boolean USE_EXPECTED_EXCEPTIONS = loadBoolean("use_expected_exceptions");
  public static final boolean USE_IMPORTS = loadBoolean("use_imports");

  // Semver properties
  public static final Semver GRADLE_REQUIRED_VERSION = loadVersion("gradle_required_version");
  /**
   * Every version in this block is required, so adding a field here means adding its key to the
   * resource, or the class fails to initialize.
   */
  public static final Semver GRADLE_REQUIRED_VERSION_FOR_JAVA_11 =
      loadVersion("gradle_required_version_for_java_11");
  public static final Semver GRADLE_REQUIRED_VERSION_FOR_JAVA_17 =
      loadVersion("gradle_required_version_for_java_17");
  public static final Semver JACOCO_PLUGIN_MINIMUM_VERSION =
      loadVersion("jacoco_plugin_minimum_version");
  public static final Semver JACOCO_PLUGIN_MINIMUM_VERSION_FOR_JDK17 =
      loadVersion("jacoco_plugin_minimum_version_for_jdk17");
  public static final Semver JACOCO_PLUGIN_MINIMUM_VERSION_FOR_JDK21 =
      loadVersion("jacoco_plugin_minimum_version_for_jdk21");
  public static final Semver MAVEN_REQUIRED_VERSION = loadVersion("maven_required_version");
  public static final Semver MOCKITO_MINIMUM_VERSION_FOR_JDK8 =
      loadVersion("mockito_minimum_version_for_jdk8");
  public static final Semver MOCKITO_MINIMUM_VERSION_FOR_JDK11 =
      loadVersion("mockito_minimum_version_for_jdk11");
  public static final Semver MOCKITO_MINIMUM_VERSION_FOR_JDK17 =
      loadVersion("mockito_minimum_version_for_jdk17");
  public static final Semver MOCKITO_MINIMUM_VERSION_FOR_JDK21 =
      loadVersion("mockito_minimum_version_for_jdk21");
  public static final Semver MOCKITO_MAXIMUM_VERSION_FOR_JDK8 = loadVersion("mockito_maximum_version_for_jdk8");
  public static final Semver MOCKITO_MINIMUM_VERSION_FOR_MOCKITOSESSION =
      loadVersion("mockito_minimum_version_for_mockitosession");
  public static final Semver REACTOR_TEST_MINIMUM_VERSION =
      loadVersion("reactor_test_minimum_version");
  public static final Semver SPRING_BOOT_MINIMUM_VERSION_FOR_JDK8 =
      loadVersion("spring_boot_minimum_version_for_jdk8");
  public static final Semver SPRING_BOOT_MINIMUM_VERSION_FOR_JDK11 =
      loadVersion("spring_boot_minimum_version_for_jdk11");
  public static final Semver SPRING_BOOT_MINIMUM_VERSION_FOR_JDK17 =
      loadVersion("spring_boot_minimum_version_for_jdk17");
  public static final Semver SPRING_BOOT_MINIMUM_VERSION_FOR_JDK21 =
      loadVersion("spring_boot_minimum_version_for_jdk21");
  public static final Semver SPRING_BOOT_RECOMMENDED_VERSION =
      loadVersion("spring_boot_recommended_version");
  public static final Semver SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_VERSION =
      loadVersion("spring_boot_test_autoconfigure_recommended_version");
  public static final Semver SPRING_BOOT_MINIMUM_VERSION_TO_RECOMMEND_SPRING_BOOT_TEST =
      loadVersion("spring_boot_minimum_version_to_recommend_spring_boot_test");
  public static final Semver SPRING_CORE_MINIMUM_VERSION_FOR_JDK8 =
      loadVersion("spring_core_minimum_version_for_jdk8");
  public static final Semver SPRING_CORE_MINIMUM_VERSION_FOR_JDK11 =
      loadVersion("spring_core_minimum_version_for_jdk11");
  public static final Semver SPRING_CORE_MINIMUM_VERSION_FOR_JDK17 =
      loadVersion("spring_core_minimum_version_for_jdk17");
  public static final Semver SPRING_CORE_MINIMUM_VERSION_FOR_JDK21 =
      loadVersion("spring_core_minimum_version_for_jdk21");
  public static final Semver SPRING_CORE_RECOMMENDED_VERSION_FOR_JAVA_8_AND_11 =
      loadVersion("spring_core_recommended_version_for_java_8_and_11");
  public static final Semver SPRING_CORE_NOT_SUPPORTED_VERSION_FOR_JAVA_8_AND_11 =
      loadVersion("spring_core_not_supported_version_for_java_8_and_11");
  public static final Semver SPRING_CORE_NOT_SUPPORTED_ABOVE_VERSION =
      loadVersion("spring_core_not_supported_above_version");
  public static final Semver SPRING_CORE_RECOMMENDED_VERSION_FOR_JAVA_17 =
      loadVersion("spring_core_recommended_version_for_java_17");
  public static final Semver SPRING_TEST_MINIMUM_VERSION = loadVersion("spring_test_minimum_version");
  public static final Semver SPRING_TEST_RECOMMENDED_VERSION =
      loadVersion("spring_test_recommended_version");
  public static final Semver SUREFIRE_MINIMUM_VERSION_FOR_JUNIT4 =
      loadVersion("surefire_minimum_version_for_junit4");
  public static final Semver SUREFIRE_MINIMUM_VERSION_FOR_COVERAGE_JUNIT4 =
      loadVersion("surefire_minimum_version_for_coverage_junit4");
  public static final Semver SUREFIRE_MINIMUM_VERSION_FOR_JUNIT_JUPITER5 =
      loadVersion("surefire_minimum_version_for_junit_jupiter5");
  public static final Semver SUREFIRE_RECOMMENDED_VERSION =
      loadVersion("surefire_recommended_version");
  public static final Semver JUNIT_JUPITER5_SUPPORTED_LOWER_VERSION =
      loadVersion("junit_jupiter5_supported_lower_version");
  public static final Semver JUNIT_JUPITER5_SUPPORTED_UPPER_VERSION =
      loadVersion("junit_jupiter5_supported_upper_version");
  public static final Semver JUNIT4_SUPPORTED_LOWER_VERSION =
      loadVersion("junit4_supported_lower_version");
  public static final Semver JUNIT4_SUPPORTED_UPPER_VERSION =
      loadVersion("junit4_supported_upper_version");
  public static final Semver JUNIT4_13_SUPPORTED_LOWER_VERSION =
      loadVersion("junit4_13_supported_lower_version");
  public static final Semver JUNIT4_13_SUPPORTED_UPPER_VERSION =
      loadVersion("junit4_13_supported_upper_version");
  public static final Semver HAMCREST_MINIMUM_VERSION_FOR_JUNIT_JUPITER5 =
      loadVersion("hamcrest_minimum_version_for_junit_jupiter5");
  public static final Semver HAMCREST_RECOMMENDED_VERSION_FOR_JUNIT_JUPITER5 =
      loadVersion("hamcrest_recommended_version_for_junit_jupiter5");
  public static final Semver HAMCREST_MINIMUM_VERSION_FOR_JUNIT4_9_AND_ABOVE =
      loadVersion("hamcrest_minimum_version_for_junit4_9_and_above");
  public static final Semver HAMCREST_RECOMMENDED_VERSION_FOR_JUNIT4_8_2_AND_BELOW =
      loadVersion("hamcrest_recommended_version_for_junit4_8_2_and_below");
  public static final Semver JUNIT_PLATFORM_LAUNCHER_RECOMMENDED_VERSION =
      loadVersion("junit_platform_launcher_recommended_version");
  public static final Semver DERBY_RECOMMENDED_VERSION = loadVersion("derby_recommended_version");
  public static final Semver H2_RECOMMENDED_VERSION = loadVersion("h2_recommended_version");
  public static final Semver HIBERNATE_CORE_RECOMMENDED_VERSION =
      loadVersion("hibernate_core_recommended_version");
  public static final Semver HSQLDB_RECOMMENDED_VERSION = loadVersion("hsqldb_recommended_version");
  public static final Semver BYTEBUDDY_RECOMMENDED_VERSION =
      loadVersion("bytebuddy_recommended_version");
  public static final Semver TESTNG_SUPPORTED_LOWER_VERSION =
      loadVersion("testng_supported_lower_version");
  public static final Semver TESTNG_SUPPORTED_UPPER_VERSION =
      loadVersion("testng_supported_upper_version");
  /**
   * The key spells jdk8 without the underscore that the field name has, so search the resource by
   * key, not by field name.
   */
  public static final Semver TESTNG_SUPPORTED_UPPER_VERSION_FOR_JDK_8 =
      loadVersion("testng_supported_upper_version_for_jdk8");
  public static final Semver TESTNG_MINIMUM_REQUIRED_ASSERT_THROWS =
      loadVersion("testng_minimum_required_assert_throws");
  public static final Semver HAMCREST_MINIMUM_VERSION_FOR_TESTNG =
      loadVersion("hamcrest_minimum_version_for_testng");
  public static final Semver HAMCREST_RECOMMENDED_VERSION_FOR_TESTNG =
      loadVersion("hamcrest_recommended_version_for_testng");
  public static final Semver JAKARTA_LATEST_SUPPORTED_VERSION =
      loadVersion("jakarta_latest_supported_version");
  public static final Semver JAKARTA_OLDEST_SUPPORTED_VERSION =
      loadVersion("jakarta_oldest_supported_version");
  public static final Semver JAVAEE_OLDEST_SUPPORTED_VERSION =
      loadVersion("javaee_oldest_supported_version");
  public static final Semver MOCKITO_RECOMMENDED_VERSION_FOR_JDK11_AND_ABOVE =
      loadVersion("mockito_recommended_version_for_jdk11_and_above");

  // String constants
  public static final String CLASS_NAME_TEMPLATE = "${CLASS_NAME}DiffblueTest";
  /**
   * Holds the class-name template with an extra dollar sign in front. Like the other literal
   * constants here it is a compile-time constant that Java inlines into the classes reading it, so
   * editing it requires recompiling those classes too.
   */
  public static final String CLASS_NAME_TEMPLATE_ESCAPED = "$" + CLASS_NAME_TEMPLATE;
  public static final String DIFFBLUE_TEST_CLASS_SUFFIX = "DiffblueTest";
  public static final String JAVA_SOURCE_FILE_EXTENSION = ".java";
  public static final String METHOD_NAME_TEMPLATE = "test${INNER_CLASS_NAME}${UNIT_NAME}";
  /**
   * Same as the method-name template with every dollar sign doubled: "${INNER_CLASS_NAME}" becomes
   * "$${INNER_CLASS_NAME}", and likewise for the unit name.
   */
  public static final String METHOD_NAME_TEMPLATE_ESCAPED = "test$${INNER_CLASS_NAME}$${UNIT_NAME}";
  public static final String COMPLIANCE_LEVEL_RECOMMENDED = "1.8";

  // Properties loaded as strings, paths and durations
  public static final String DIFFBLUE_AGENT_JAR_PROPERTY = properties.getProperty("diffblue_agent_jar_property");
  /**
   * String properties are read with getProperty and are null when the key is missing; nothing here
   * checks them, so a missing key shows up only where the value is used.
   */
  public static final String DIFFBLUE_ASSERTION_SUGGESTION_JAR_PROPERTY =
      properties.getProperty("diffblue_assertion_suggestion_jar_property");
  /**
   * Kept private and reached only through the two report paths and the directory helper below; it
   * must stay declared before them, and a null value would make Paths.get throw
   * NullPointerException during initialization.
   */
  private static final String DIFFBLUE_DIRECTORY = properties.getProperty("diffblue_directory");
  public static final String DIFFBLUE_REMOTE_AI_CACHE_DIRECTORY =
      properties.getProperty("diffblue_remote_ai_cache_directory");
  public static final String DIFFBLUE_REPORTS_DIR = properties.getProperty("diffblue_reports_dir");
  /**
   * The field name and the key differ here (location versus file); the value is read as given, not
   * resolved against any directory.
   */
  public static final String DIFFBLUE_REPORT_LOCATION = properties.getProperty("diffblue_report_file");
  public static final String DIFFBLUE_SELECTED_TESTS_FILE = properties.getProperty("diffblue_selected_tests_file");
  public static final String DIFFBLUE_SPRING_ISOLATION_JAR_PROPERTY =
      properties.getProperty("diffblue_spring_isolation_jar_property");
  public static final String DIFFBLUE_MAVEN_SPY_JAR_PROPERTY =
      properties.getProperty("diffblue_maven_spy_jar_property");
  public static final Duration INDEX_QUERY_WATCHDOG_RESET_PERIOD =
      loadDuration("index_query_watchdog_reset_period");
  /**
   * Resolves the key's value against the bare directory name rather than a working directory, so
   * the result stays relative unless that name is absolute; if the key's value is itself absolute,
   * resolve returns it unchanged.
   */
  public static final Path JACOCO_XML_TEST_REPORT_DIFFBLUE =
      Paths.get(DIFFBLUE_DIRECTORY).resolve(properties.getProperty("jacoco_xml_test_report_diffblue"));
  public static final Path JACOCO_XML_TEST_REPORT_MANUAL =
      Paths.get(DIFFBLUE_DIRECTORY).resolve(properties.getProperty("jacoco_xml_test_report_manual"));
  public static final String JAVA_HOME_ENVVAR = properties.getProperty("java_home_envvar");
  /**
   * Read from the key refactorings_yaml, whose name differs from the field's.
   */
  public static final String REFACTORINGS_FILENAME = properties.getProperty("refactorings_yaml");
  /**
   * Plugin and recipe versions stay plain strings, unlike the Semver fields above, so they are
   * neither parsed nor required at startup.
   */
  public static final String OPENREWRITE_MAVEN_PLUGIN_VERSION = properties.getProperty("openrewrite_maven_plugin_version");
  public static final String OPENREWRITE_GRADLE_PLUGIN_VERSION =
      properties.getProperty("openrewrite_gradle_plugin_version");
  public static final String COVER_REFACTORING_RECIPES_VERSION =
      properties.getProperty("cover_refactoring_recipes_version");
  public static final String COVER_REFACTORING_RECIPES = properties.getProperty("cover_refactoring_recipes");

  // Integer constants
  public static final int ANALYZER_SERVICE_RESTART_FREQUENCY = 50;
  /**
   * Fixed in code rather than read from the resource, so the properties file cannot override it.
   */
  public static final int FUZZING_ITERATIONS = 1000;

  // Recommended versions derived from the supported ranges

  public static final Semver JUNIT_RECOMMENDED_VERSION = JUNIT4_13_SUPPORTED_UPPER_VERSION;
  /**
   * These reuse the Semver objects loaded above instead of reading keys of their own, so changing
   * the upper supported or maximum version in the resource changes the recommended version with
   * it, and these declarations must stay below the fields they copy.
   */
  public static final Semver JUNIT_JUPITER5_RECOMMENDED_VERSION =
      JUNIT_JUPITER5_SUPPORTED_UPPER_VERSION;
  public static final Semver MOCKITO_RECOMMENDED_VERSION_FOR_JDK8 =
      MOCKITO_MAXIMUM_VERSION_FOR_JDK8;
  public static final Semver TESTNG_RECOMMENDED_VERSION = TESTNG_SUPPORTED_UPPER_VERSION;

  // Duration constants

  public static final String ANALYZER_SERVICE_IDLE_TIMEOUT_STRING = "120s";
  /**
   * The string forms stay public next to their parsed durations: "60s" becomes "PT60s", one
   * minute, and "20s" gives 20 seconds, so the soft limit is a third of the hard one.
   */
  public static final String PER_METHOD_HARD_TIMEOUT_STRING = "60s";
  public static final String PER_METHOD_SOFT_TIMEOUT_STRING = "20s";
  public static final String SPRING_STARTUP_TIMEOUT_STRING = "4m";
  public static final String TEST_OUTPUT_DIRECTORY_STRING = "src/test/java";
  /**
   * With the PT prefix, "30m" is 30 minutes, because after T the letter m means minutes, not
   * months.
   */
  public static final String VALIDATION_TIMEOUT_STRING = "30m";
  public static final String PREFLIGHT_TEST_TIMEOUT_STRING = "30m";

  /**
   * "120s" parses to 120 seconds, equal to two minutes (toString prints PT2M); parsing happens
   * once at class initialization, and a malformed string here would fail the whole class.
   */
  public static final Duration ANALYZER_SERVICE_IDLE_TIMEOUT =
      parseDuration(ANALYZER_SERVICE_IDLE_TIMEOUT_STRING);

  public static final Duration PER_METHOD_HARD_TIMEOUT = parseDuration(PER_METHOD_HARD_TIMEOUT_STRING);

  public static final Duration PER_METHOD_SOFT_TIMEOUT = parseDuration(PER_METHOD_SOFT_TIMEOUT_STRING);

  public static final Duration SPRING_STARTUP_TIMEOUT = parseDuration(SPRING_STARTUP_TIMEOUT_STRING);

  /**
   * A relative path that is not resolved here, so what it points to depends on the directory a
   * caller resolves it against.
   */
  public static final Path TEST_OUTPUT_DIRECTORY =
      Paths.get(TEST_OUTPUT_DIRECTORY_STRING);

  /**
   * Read once at class initialization; changing java.io.tmpdir later in the run does not update
   * this field.
   */
  public static final String TMP_DIRECTORY = System.getProperty("java.io.tmpdir");

  // overall validation timeout
  public static final Duration VALIDATION_TIMEOUT = parseDuration(VALIDATION_TIMEOUT_STRING);

  /**
   * Name of the environment variable that getDefaultWorkingDirectory checks before falling back to
   * the process directory.
   */
  public static final String DEFAULT_WORKING_DIRECTORY_ENV_NAME = "DIFFBLUE_WORKING_DIRECTORY";

  /**
   * The environment value is used as given, so a relative value stays relative and is not
   * normalized, while the user.dir fallback is made absolute. For example, with the variable set
   * to "work" the result is the relative path work; with it unset and user.dir "/home/u/project"
   * the result is /home/u/project.
   */
  public static final Path getDefaultWorkingDirectory() {
    return System.getenv(DEFAULT_WORKING_DIRECTORY_ENV_NAME) != null
        ? Paths.get(System.getenv(DEFAULT_WORKING_DIRECTORY_ENV_NAME))
        : Paths.get(System.getProperty("user.dir")).toAbsolutePath();
  }

  /**
   * Applies the same resolution as the method below with the user.home system property as the
   * base, so the result is absolute and normalized.
   */
  public static Path getUserHomeDiffblueDirectory() {
    return getDiffblueDirectory(Paths.get(System.getProperty("user.home")));
  }

  /**
   * Resolves the configured directory name against the given base, then makes the result absolute
   * and removes "." and ".." segments; with base "/a/b" and a name "d", the result is /a/b/d. If
   * the configured name is itself absolute, resolve returns it and the base is ignored; a relative
   * base is made absolute against the process working directory.
   */
  public static Path getDiffblueDirectory(Path workingDirectory) {
    return workingDirectory.resolve(DIFFBLUE_DIRECTORY).toAbsolutePath().normalize();
  }
}
