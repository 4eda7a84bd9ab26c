package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Timeouts;
import com.vdurmont.semver4j.Semver;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * This class represents facts which will be used to derive settings.
 * It maintains a fixed catalogue of all known facts which can be derived from the environment or user input.
 */
public class CommonsFacts {
    /**
     * This fact is derived from the project and pertain whether Android manifest files were found.
     */
    public static final Fact<Boolean> DETECTED_ANDROID_MANIFEST = new Fact<>("DETECTED_ANDROID_MANIFEST", "Android manifest presence", value -> "", false);

    /**
     * This fact is derived from the project and pertain to the detected character encoding used.
     */
    public static final Fact<Charset> DETECTED_CHARACTER_ENCODING = new Fact<>("DETECTED_CHARACTER_ENCODING", false);

    /**
     * This fact is derived from the command line and pertain to the selected Spring profiles.
     */
    public static final Fact<List<String>> SPECIFIED_ACTIVE_SPRING_PROFILES = new Fact<>("SPECIFIED_ACTIVE_SPRING_PROFILES", false);

    /**
     * This fact is derived from the command line and pertain to the configured jni prefixes.
     */
    public static final Fact<List<String>> SPECIFIED_ALLOWED_JNI_PREFIXES = new Fact<>("SPECIFIED_ALLOWED_JNI_PREFIXES", false);

    /**
     * This fact is derived from the command line and pertain to the configured analyzer service idle timeout.
     */
    public static final Fact<Duration> SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT = new Fact<>("SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT", false);

    /**
     * This fact is derived from the command line and pertain to --check-only.
     */
    public static final Fact<Boolean> SPECIFIED_CHECK_ONLY = new Fact<>("SPECIFIED_CHECK_ONLY", false);

    /**
     * This fact is derived from the command line and pertain to --class-name-template.
     */
    public static final Fact<String> SPECIFIED_CLASS_NAME_TEMPLATE = new Fact<>("SPECIFIED_CLASS_NAME_TEMPLATE", "Class name template", value -> "", false);

    /**
     * This fact is derived from the command line and pertain to --cover-all-enums.
     */
    public static final Fact<Boolean> SPECIFIED_COVER_ALL_ENUMS = new Fact<>("SPECIFIED_COVER_ALL_ENUMS", false);

    /**
     * This fact is derived from the command line and pertain to --enable-analyzer-service.
     */
    public static final Fact<Boolean> SPECIFIED_ENABLE_ANALYZER_SERVICE = new Fact<>("SPECIFIED_ENABLE_ANALYZER_SERVICE", false);

    /**
     * This fact is derived from the command line and pertain to --enable-coverage-reports.
     */
    public static final Fact<Boolean> SPECIFIED_ENABLE_COVERAGE_REPORTS = new Fact<>("SPECIFIED_ENABLE_COVERAGE_REPORTS", "Coverage report", value -> "", false);

    /**
     * This fact is derived from the command line and pertain to --enable-report.
     */
    public static final Fact<Boolean> SPECIFIED_ENABLE_REPORT = new Fact<>("SPECIFIED_ENABLE_REPORT", false);

    /**
     * This fact is derived from the command line and pertain to --enable-trace.
     */
    public static final Fact<Boolean> SPECIFIED_ENABLE_TRACE = new Fact<>("SPECIFIED_ENABLE_TRACE", false);

    /**
     * This fact is derived from the configuration file and pertain to the overridden environment variables.
     */
    public static final Fact<Map<String, String>> SPECIFIED_ENVIRONMENT_VARIABLES = new Fact<>("SPECIFIED_ENVIRONMENT_VARIABLES", false);

    /**
     * This fact is derived from the command line and pertain to --existing-file-behavior.
     */
    public static final Fact<ExistingFileBehavior> SPECIFIED_EXISTING_FILE_BEHAVIOR = new Fact<>("SPECIFIED_EXISTING_FILE_BEHAVIOR", false);

    /**
     * This fact is derived from the command line and pertain to the configured number of fuzzing iterations.
     */
    public static final Fact<Integer> SPECIFIED_FUZZING_ITERATIONS = new Fact<>("SPECIFIED_FUZZING_ITERATIONS", false);

    /**
     * This fact is derived from the command line and pertain whether to use system environment variables for tests.
     */
    public static final Fact<Boolean> SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES = new Fact<>("SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES", false);

    /**
     * This fact is derived from the command line and pertain to --inline-act-into-assert.
     */
    public static final Fact<Boolean> SPECIFIED_INLINE_ACT_INTO_ASSERT = new Fact<>("SPECIFIED_INLINE_ACT_INTO_ASSERT", false);

    /**
     * This fact is derived from the command line and pertain to --inline-arrange-into-act-assert.
     */
    public static final Fact<Boolean> SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT = new Fact<>("SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT", false);

    /**
     * This fact is derived from the command line and pertain to --inline-chained-member-accesses.
     */
    public static final Fact<Boolean> SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES = new Fact<>("SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES", false);

    /**
     * This fact is derived from the command line and pertain to --inline-constructors.
     */
    public static final Fact<Boolean> SPECIFIED_INLINE_CONSTRUCTORS = new Fact<>("SPECIFIED_INLINE_CONSTRUCTORS", false);

    /**
     * This fact is derived from the command line and pertain to --inline-immediate-values.
     */
    public static final Fact<Boolean> SPECIFIED_INLINE_IMMEDIATE_VALUES = new Fact<>("SPECIFIED_INLINE_IMMEDIATE_VALUES", false);

    /**
     * This fact is derived from the command line or configuration file and pertain to the configured jacoco-command.
     * This is used when running tests inside Test Writer.
     */
    public static final Fact<String> SPECIFIED_JACOCO_COMMAND_DIFFBLUE = new Fact<>("SPECIFIED_JACOCO_COMMAND_DIFFBLUE", false);

    /**
     * This fact is derived from the command line or configuration file and pertain to the configured custom jacoco-command.
     * This is used when running tests outside Test Writer.
     */
    public static final Fact<String> SPECIFIED_JACOCO_COMMAND_MANUAL = new Fact<>("SPECIFIED_JACOCO_COMMAND_MANUAL", false);

    /**
     * This fact is derived from the command line and pertain to the configured jacoco-xml-test-report.
     */
    public static final Fact<Path> SPECIFIED_JACOCO_XML_TEST_REPORT = new Fact<>("SPECIFIED_JACOCO_XML_TEST_REPORT", false);

    /**
     * This fact is derived from the command line or configuration file and pertain to the configured jacoco-xml-test-report.
     * This is used when running tests inside Test Writer.
     */
    public static final Fact<Path> SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE = new Fact<>("SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE", false);

    /**
     * This fact is derived from the command line or configuration file and pertain to the configured custom jacoco-xml-test-report.
     * This is used when running tests outside Test Writer.
     */
    public static final Fact<Path> SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL = new Fact<>("SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL", false);

    /**
     * This fact is derived from the command line and pertain to --keep-non-compiling-tests.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_NON_COMPILING_TESTS = new Fact<>("SPECIFIED_KEEP_NON_COMPILING_TESTS", false);

    /**
     * This fact is derived from the command line and pertain to --keep-nondeterministic-tests.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_NONDETERMINISTIC_TESTS = new Fact<>("SPECIFIED_KEEP_NONDETERMINISTIC_TESTS", false);

    /**
     * This fact is derived from the command line and pertain to --keep-partial-tests.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_PARTIAL_TESTS = new Fact<>("SPECIFIED_KEEP_PARTIAL_TESTS", false);

    /**
     * This fact is derived from the command line and pertain to --keep-tests-with-violations.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS = new Fact<>("SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS", false);

    /**
     * This fact is derived from the command line and pertain to --keep-tests-without-assertions.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS = new Fact<>("SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS", false);

    /**
     * This fact is derived from the command line and pertain to --keep-throwing-tests.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_THROWING_TESTS = new Fact<>("SPECIFIED_KEEP_THROWING_TESTS", false);

    /**
     * This fact is derived from the command line and pertain to --join-simple-tests.
     */
    public static final Fact<Boolean> SPECIFIED_JOIN_SIMPLE_TESTS = new Fact<>("SPECIFIED_JOIN_SIMPLE_TESTS", false);

    /**
     * This fact is derived from the command line and pertain to --method-name-template.
     */
    public static final Fact<String> SPECIFIED_METHOD_NAME_TEMPLATE = new Fact<>("SPECIFIED_METHOD_NAME_TEMPLATE", "Method name template", value -> "", false);

    /**
     * This fact is derived from the command line or configuration file and pertain to --per-method-timeouts.
     */
    public static final Fact<Timeouts> SPECIFIED_PER_METHOD_TIMEOUTS = new Fact<>("SPECIFIED_PER_METHOD_TIMEOUTS", false);

    /**
     * This fact is derived from the command line and pertain to the configured enabling spring-tests-enabled option.
     */
    public static final Fact<Boolean> SPECIFIED_SPRING_TESTS_ENABLED = new Fact<>("SPECIFIED_SPRING_TESTS_ENABLED", false);

    /**
     * This fact is derived from the command line and pertain to --enable-preflight-test-execution.
     */
    public static final Fact<Boolean> SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION = new Fact<>("SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION", false);

    /**
     * This fact is derived from the command line and pertain to --preflight-test-execution-command.
     */
    public static final Fact<String> SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND = new Fact<>("SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND", false);

    /**
     * This fact is derived from the command line and pertain to --preflight-test-execution-timeout.
     */
    public static final Fact<Duration> SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT = new Fact<>("SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT", false);

    /**
     * This fact is derived from the command line and pertain to the configured report file location.
     */
    public static final Fact<Path> SPECIFIED_REPORT_FILE = new Fact<>("SPECIFIED_REPORT_FILE", false);

    /**
     * This fact is derived from the command line and pertain to the configured reports group name.
     */
    public static final Fact<String> SPECIFIED_REPORTS_GROUP_NAME = new Fact<>("SPECIFIED_REPORTS_GROUP_NAME", false);

    /**
     * This fact is derived from the command line and pertain to the configured reports URL.
     */
    public static final Fact<URI> SPECIFIED_REPORTS_URL = new Fact<>("SPECIFIED_REPORTS_URL", false);

    /**
     * This fact is derived from the command line and pertain to --enable-sandboxing.
     */
    public static final Fact<Boolean> SPECIFIED_SANDBOXING_ENABLED = new Fact<>("SPECIFIED_SANDBOXING_ENABLED", "Sandboxing", value -> value ? "Enabled" : "Disabled", false);

    /**
     * This fact is derived from the command line and pertain to --analyzer-service-restart-frequency.
     */
    public static final Fact<Integer> SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY = new Fact<>("SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY", false);

    /**
     * This fact is derived from the command line and pertain to --show-section-comments.
     */
    public static final Fact<Boolean> SPECIFIED_SHOW_SECTION_COMMENTS = new Fact<>("SPECIFIED_SHOW_SECTION_COMMENTS", false);

    /**
     * This fact is derived from the command line and pertain to --skeleton-tests-as-fallback.
     */
    public static final Fact<Boolean> SPECIFIED_SKELETON_TESTS_AS_FALLBACK = new Fact<>("SPECIFIED_SKELETON_TESTS_AS_FALLBACK", false);

    /**
     * This fact is derived from the command line and pertain to --skeleton-tests-only.
     */
    public static final Fact<Boolean> SPECIFIED_SKELETON_TESTS_ONLY = new Fact<>("SPECIFIED_SKELETON_TESTS_ONLY", false);

    /**
     * This fact is derived from the classpath model and pertains to AOT mode detection.
     */
    public static final Fact<Boolean> SELECTED_DISABLED_IN_AOT_MODE = new Fact<>("SELECTED_DISABLED_IN_AOT_MODE", false);

    /**
     * This fact is derived from the command line and pertain to the configured spring configuration classes or resource files.
     */
    public static final Fact<List<String>> SPECIFIED_SPRING_CONFIGURATION_CLASSES = new Fact<>("SPECIFIED_SPRING_CONFIGURATION_CLASSES", false);

    /**
     * This fact is derived from the command line and pertain to --spring-integration-tests.
     */
    public static final Fact<Boolean> SPECIFIED_SPRING_INTEGRATION_TESTS = new Fact<>("SPECIFIED_SPRING_INTEGRATION_TESTS", false);

    /**
     * This fact is derived from the command line and pertain to --stop-on-first-success.
     */
    public static final Fact<Boolean> SPECIFIED_STOP_ON_FIRST_SUCCESS = new Fact<>("SPECIFIED_STOP_ON_FIRST_SUCCESS", false);

    /**
     * This fact is derived from the command line and pertain to --strict-mode.
     */
    public static final Fact<Boolean> SPECIFIED_STRICT_MODE = new Fact<>("SPECIFIED_STRICT_MODE", false);

    /**
     * This fact is derived from the configuration file and pertain to the overridden system properties.
     */
    public static final Fact<Map<String, String>> SPECIFIED_SYSTEM_PROPERTIES = new Fact<>("SPECIFIED_SYSTEM_PROPERTIES", false);

    /**
     * This fact is derived from the command line and pertain to the configured test output location.
     */
    public static final Fact<Path> SPECIFIED_TEST_OUTPUT_DIRECTORY = new Fact<>("SPECIFIED_TEST_OUTPUT_DIRECTORY", false);

    /**
     * This fact is derived from the command line and pertain to the configured trace directory location.
     */
    public static final Fact<Path> SPECIFIED_TRACE_DIRECTORY = new Fact<>("SPECIFIED_TRACE_DIRECTORY", false);

    /**
     * This fact is derived from the command line and pertain to user-provided custom validation command.
     */
    public static final Fact<String> SPECIFIED_VALIDATION_COMMAND = new Fact<>("SPECIFIED_VALIDATION_COMMAND", false);

    /**
     * This fact is derived from the command line and pertain to user-provided custom validation timeout.
     */
    public static final Fact<Duration> SPECIFIED_VALIDATION_TIMEOUT = new Fact<>("SPECIFIED_VALIDATION_TIMEOUT", false);

    /**
     * This fact is derived from the command line and pertain to the configured spurious warnings to suppress.
     */
    public static final Fact<List<String>> SPECIFIED_WARNINGS_TO_SUPPRESS = new Fact<>("SPECIFIED_WARNINGS_TO_SUPPRESS", false);

    /**
     * This fact is derived from the command line and pertain to the configured working directory.
     */
    public static final Fact<Path> SPECIFIED_WORKING_DIRECTORY = new Fact<>("SPECIFIED_WORKING_DIRECTORY", false);

    /**
     * This fact is derived from the command line and pertain to the client type being used.
     */
    public static final Fact<ClientType> DETECTED_CLIENT_TYPE = new Fact<>("DETECTED_CLIENT_TYPE", false);

    /**
     * This fact is derived from the project and pertain to the presence of Diffblue rules files.
     */
    public static final Fact<Boolean> DETECTED_DIFFBLUE_RULES_FILES = new Fact<>("DETECTED_DIFFBLUE_RULES_FILES", "Custom input rules", value -> "", false);

    /**
     * This fact is derived from the project and pertain to the presence of warnings while loading Diffblue rules files.
     */
    public static final Fact<Boolean> DETECTED_DIFFBLUE_RULES_WARNINGS = new Fact<>("DETECTED_DIFFBLUE_RULES_WARNINGS", "Custom input rules warnings", value -> "", false);

    /**
     * This fact is derived from the classpath model and pertains to the detected JaCoCo plugin version.
     * If no JaCoCo plugin has been detected, the version will contain a special marker value of 0.0.0.
     */
    public static final Fact<Semver> DETECTED_JACOCO_PLUGIN_VERSION = new Fact<>("DETECTED_JACOCO_PLUGIN_VERSION", "JaCoCo plugin version", Semver::toString, true);

    /**
     * This fact is derived from the classpath model and pertains to detected junit-jupiter-params dependency,
     * any version. If the detected version is invalid semver then the dependency will represent the
     * special marker value of 0.0.0.
     */
    public static final Fact<Dependency> DETECTED_JUNIT_JUPITER_PARAMS = new Fact<>("DETECTED_JUNIT_JUPITER_PARAMS", false);

    /**
     * This fact is derived from the classpath model and pertains to whether we detected TestNG versions below 6.9.5.
     */
    public static final Fact<Boolean> DETECTED_TESTNG_BELOW_6_9_5 = new Fact<>("DETECTED_TESTNG_BELOW_6_9_5", false);

    /**
     * This fact is derived from the classpath model and pertains to the detected mocking framework.
     */
    public static final Fact<Dependency> DETECTED_MOCKITO_FRAMEWORK = new Fact<>("DETECTED_MOCKITO_FRAMEWORK", "Mocking Framework", value -> String.format("%s %s", value.getName(), value.getVersion()), true);

    /**
     * This fact pertains to the detected Mockito initialization.
     */
    public static final Fact<Boolean> DETECTED_MOCKITO_INITIALIZATION = new Fact<>("DETECTED_MOCKITO_INITIALIZATION", "Mockito initialization", value -> "", false);

    /**
     * This fact pertains to whether a Mockito session has been detected.
     */
    public static final Fact<Boolean> DETECTED_MOCKITO_SESSION = new Fact<>("DETECTED_MOCKITO_SESSION", false);

    /**
     * This fact is derived from the classpath model and pertains to whether the Reactor Core library has been detected.
     * If no Reactor Core dependency has been detected, the version will contain a special marker value of 0.0.0.
     */
    public static final Fact<Semver> DETECTED_REACTOR_CORE = new Fact<>("DETECTED_REACTOR_CORE", "Reactor Core", Semver::getValue, false);

    /**
     * This fact is derived from the classpath model and pertains to whether the Reactor Test library has been detected.
     * If no Reactor Test dependency has been detected, the version will contain a special marker value of 0.0.0.
     */
    public static final Fact<Semver> DETECTED_REACTOR_TEST = new Fact<>("DETECTED_REACTOR_TEST", "Reactor Test", Semver::getValue, false);

    /**
     * This fact is derived from the classpath model and pertains to whether the Spring Test library has been detected.
     * If no Spring Test dependency has been detected, the version will contain a special marker value of 0.0.0.
     */
    public static final Fact<Semver> DETECTED_SPRING_TEST = new Fact<>("DETECTED_SPRING_TEST", "Spring Test", Semver::getValue, false);

    /**
     * This fact contains the classpath to use when building a classloader for the client under test.
     */
    public static final Fact<Classpath> SELECTED_CLASSPATH = new Fact<>("SELECTED_CLASSPATH", "Classpath", value -> "", false);

    /**
     * This fact pertains to the running of tests during preflight.
     */
    public static final Fact<Boolean> SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION = new Fact<>("SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION", "Run tests during preflight", value -> value ? "Enabled" : "Disabled", false);

    /**
     * This fact pertains to the class compliance when processing class files.
     */
    public static final Fact<ComplianceLevel> SELECTED_COMPLIANCE_LEVEL = new Fact<>("SELECTED_COMPLIANCE_LEVEL", "Class compliance level", ComplianceLevel::toString, false);

    /**
     * This fact pertains to whether test validation is enabled or disabled.
     */
    public static final Fact<Boolean> SELECTED_ENABLE_TEST_VALIDATION = new Fact<>("SELECTED_ENABLE_TEST_VALIDATION", "Test validation", value -> value ? "Enabled" : "Disabled", true);

    /**
     * This fact pertains to whether test verification is enabled.
     */
    public static final Fact<Boolean> SELECTED_ENABLE_TEST_VERIFICATION = new Fact<>("SELECTED_ENABLE_TEST_VERIFICATION", false);

    /**
     * This fact pertains to which version of the JaCoCo plugin the user has selected to use.
     */
    public static final Fact<Semver> SELECTED_JACOCO_PLUGIN_VERSION = new Fact<>("SELECTED_JACOCO_PLUGIN_VERSION", "JaCoCo plugin version used", Semver::toString, false);

    /**
     * This fact pertains to classes that Test Writer suggests could be mocked in maven/gradle plugin.
     */
    public static final Fact<List<String>> SELECTED_MOCK_CLASSES = new Fact<>("SELECTED_MOCK_CLASSES", false);

    /**
     * This fact pertains to classes that Test Writer suggests could be mocked statically in the maven/gradle plugin.
     */
    public static final Fact<List<String>> SELECTED_MOCK_STATIC_CLASSES = new Fact<>("SELECTED_MOCK_STATIC_CLASSES", false);

    /**
     * This fact pertains to classes that Test Writer suggests could be mocked constructionally in the maven/gradle plugin.
     */
    public static final Fact<List<String>> SELECTED_MOCK_CONSTRUCTION_CLASSES = new Fact<>("SELECTED_MOCK_CONSTRUCTION_CLASSES", false);

    /**
     * This fact pertains to whether mocking elements are used in the tests.
     */
    public static final Fact<Boolean> SELECTED_MOCKS_ENABLED = new Fact<>("SELECTED_MOCKS_ENABLED", false);

    /**
     * This fact is derived from the command line or configuration file and pertain to the configured observer method
     * specification to use in saved inputs. This is used when running tests inside Test Writer.
     */
    public static final Fact<MethodSpecification> SPECIFIED_OBSERVER_METHOD_SPECIFICATION = new Fact<>("SPECIFIED_OBSERVER_METHOD_SPECIFICATION", false);

    /**
     * This fact pertains to whether the Refactor Assistance feature is enabled.
     */
    public static final Fact<Boolean> SELECTED_REFACTOR_ENABLED = new Fact<>("SELECTED_REFACTOR_ENABLED", "Apply refactorings", value -> "", false);

    /**
     * This fact is derived from the command line and pertain whether to skip when the service is out of resources.
     */
    public static final Fact<Boolean> SPECIFIED_SKIP_IF_SERVICE_OUT_OF_RESOURCES = new Fact<>("SPECIFIED_SKIP_IF_SERVICE_OUT_OF_RESOURCES", false);

    /**
     * This fact pertains to the testing framework based on the presence and version of the test dependencies.
     */
    public static final Fact<Feature> SELECTED_TESTING_FRAMEWORK = new Fact<>("SELECTED_TESTING_FRAMEWORK", "Testing framework", value -> {
        // Maps the selected framework to its display label. Only the JUnit 4 and TestNG constants
        // have their own case. Switching on a null value throws NullPointerException before any
        // case is tried.
        switch (value) {
            // Feature names for JUnit 4 split at 4.13, so 4.7 through 4.12 share one label.
            case TESTING_FRAMEWORK_JUNIT4_7_TO_12: return "JUnit 4.7 - 4.12";
            case TESTING_FRAMEWORK_JUNIT4_13: return "JUnit 4.13";
            // A new framework constant added to Feature needs its own case here. Without one it
            // falls through and is reported as JUnit Jupiter 5.
            case TESTING_FRAMEWORK_TESTNG: return "TestNG";
        }
        // Reached by TESTING_FRAMEWORK_JUNIT_JUPITER5 and by any other Feature constant, including
        // non-framework toggles such as MOCKING. All of them are labelled as Jupiter 5.
        return "JUnit Jupiter 5";
    }, true);
}
