package com.zalviren.cover.commons.configuration;

/**
 * The Feature represents a single toggle in the overall configuration.
 * It might influence the behaviour of the tool (including both analyser and generator) but not the whole tool.
 */
public enum Feature {
    /**
     * The client will show coverage report after generation.
     */
    COVERAGE_REPORTS,
    /**
     * Fallback when generation fails for a method.
     */
    SKELETON_TESTS_AS_FALLBACK,
    /**
     * Generate only skeleton tests i.e. without generating any inputs.
     */
    SKELETON_TESTS_ONLY,
    /**
     * Generate JUnit 4.7 - 4.12 test cases.
     */
    TESTING_FRAMEWORK_JUNIT4_7_TO_12,
    /**
     * Generate JUnit 4.13 test cases.
     */
    TESTING_FRAMEWORK_JUNIT4_13,
    /**
     * Generate JUnit 5 test cases.
     */
    TESTING_FRAMEWORK_JUNIT_JUPITER5,
    /**
     * Generate TestNG test cases.
     */
    TESTING_FRAMEWORK_TESTNG,
    /**
     * Use of junit-jupiter-params when generating tests.
     */
    JUNIT_JUPITER_PARAMS,
    /**
     * Enable the use of mocking frameworks to provide dependency inputs.
     */
    MOCKING,
    /**
     * Use a Mockito session to generate tests.
     */
    MOCKITO_SESSION,
    /**
     * Cover all enum value combinations.
     */
    COVER_ALL_ENUMS,
    /**
     * Spring integration tests.
     */
    SPRING_INTEGRATION_TESTS,
    /**
     * Use system environment variables when generating tests.
     */
    INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES,
    /**
     * Whether all method invocations before assertions should be inlined into the assertion.
     */
    INLINE_ACT_INTO_ASSERT,
    /**
     * Whether all statements before the final method invocation should be inlined into the final method invocation.
     */
    INLINE_ARRANGE_INTO_ACT_ASSERT,
    /**
     * Whether all chained member accesses (method invocations, property accesses, etc.) should be inlined.
     */
    INLINE_CHAINED_MEMBER_ACCESSES,
    /**
     * Whether all constructor invocations should be inlined into their usage.
     */
    INLINE_CONSTRUCTORS,
    /**
     * Whether all immediate values (primitives, strings and enums) should be inlined into their usage.
     */
    INLINE_IMMEDIATE_VALUES,
    /**
     * Join simple tests with the same shape into a single test using junit-jupiter-params.
     */
    JOIN_SIMPLE_TESTS,
    /**
     * Whether non-empty test methods should always show section comments.
     */
    SHOW_SECTION_COMMENTS,
    /**
     * Keep test cases which fail to compile.
     */
    KEEP_NON_COMPILING_TESTS,
    /**
     * Keep test cases if they have any non-determinism.
     */
    KEEP_NONDETERMINISTIC_TESTS,
    /**
     * Keep test methods which contain no assertions.
     */
    KEEP_TESTS_WITHOUT_ASSERTIONS,
    /**
     * Keep test cases which exhibit any violations during execution even though they do not throw
     * an exception.
     */
    KEEP_TESTS_WITH_VIOLATIONS,
    /**
     * Keep test cases which throw an exception.
     */
    KEEP_THROWING_TESTS,
    /**
     * Merge new test cases with existing test cases found in output directory.
     */
    MERGE_INTO_EXISTING_TESTS,
    /**
     * Indicates that the plugin is to be used.
     */
    PLUGIN,
    /**
     * Run test cases during the pre-flight checks.
     */
    PREFLIGHT_ENABLE_TEST_EXECUTION,
    /**
     * Generate a XML report.
     */
    REPORT,
    /**
     * Run with temporary directory removed.
     */
    SANDBOXING,
    /**
     * Enable Spring Test integration.
     */
    SPRING_TESTS_ENABLED,
    /**
     * Whether test generation should stop when a test case success is found.
     */
    STOP_ON_FIRST_SUCCESS,
    /**
     * Whether to enable detailed tracing output to the console.
     */
    TRACE,
    /**
     * Handle TestNG versions below 6.9.5.
     */
    TESTNG_BELOW_6_9_5,
    /**
     * Indicates that a validation phase is to be run after tests are generated.
     */
    VALIDATION,
    /**
     * Use refactoring to suggest improvements as part of generation.
     */
    REFACTORING,
    /**
     * Enable analyzer service usage.
     */
    ANALYZER_SERVICE,
    /**
     * Use an enhanced validation phase that executes also deterministic tests.
     */
    VERIFICATION,
    /**
     * It is possible to disable the use of AOT mode for this run.
     */
    USE_DISABLED_IN_AOT_MODE,
    /**
     * Should it be possible to use strict mode.
     */
    R025_STRICT_MODE,
    /**
     * Indicates that Spring mocks programmatic cleanup should be applied.
     */
    SPRING_MOCKS_MANAGEMENT_FIX,
    /**
     * Guice dependency injection is used by the project.
     */
    GUICE,
    /**
     * Inject mocks with Mockito's dependency injection.
     */
    MOCKITO_DI,
    /**
     * Only the new coverage measurement is used.
     */
    NEW_DIFFBLUE_COVERAGE_ONLY,
    /**
     * User code runs under the agent's defender instead of the security manager sandbox.
     */
    DEFENDER_SANDBOXING,
    /**
     * Give generated tests names that describe them.
     */
    DESCRIPTIVE_TEST_NAMES,
    /**
     * Generated tests carry the method group annotation.
     */
    HAS_METHOD_GROUP_ANNOTATION,
    /**
     * Generated tests are tagged as managed by the tool.
     */
    TAG_WITH_MANAGED_BY_DIFFBLUE,
}
