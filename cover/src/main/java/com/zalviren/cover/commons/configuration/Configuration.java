/*
 * Gathers the settings of one run into a mutable object: the enabled features as an EnumSet, plus
 * paths, commands, timeouts, mocking choices, naming templates and the class path. An instance is
 * created in one of two ways. The throwing constructor reads resolved Facts, demands many of them,
 * and maps boolean facts to features through a fixed table. For tests, buildConfiguration starts
 * an instance that chained with-methods then change in place and return. withSpecifiedFacts later
 * lays command-line facts over an existing instance and only ever adds features. isEnabled and the
 * getters form the read side, while toJSON and fromJSON round-trip the object through Jackson with
 * Duration and Optional support.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.frameworks.JerseyFramework;
import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.jetbrains.annotations.TestOnly;

/**
 * The with-methods and withSpecifiedFacts change this instance in place and return it, so a
 * chained call never yields a copy.
 */
public class Configuration {

    /**
     * Carries no message or cause. The Facts constructor throws it when a required fact has no
     * value, when the refactoring or coverage-report fact holds an error, or when an Optional it
     * unwraps is empty.
     */
    public static class CreationException extends Exception {}

    /**
     * Starts from the private constructor and enables mocking, sandboxing, JUnit Jupiter 5 and
     * Spring tests. The JaCoCo report paths are resolved against the process's current directory,
     * sources are UTF-8 and fuzzing runs 1000 iterations. Fields not set here keep their initial
     * values, so the compliance level, report file, per-method timeouts and validation timeout
     * stay null until a with-method sets them.
     */
    @TestOnly
    static public Configuration buildConfiguration(
            final Path workingDirectory, Classpath classPath) {
        // Each with-method returns the same instance, so the chain builds one object. The second
        // withEnabled call adds Spring tests to the three features already present.
        Configuration configuration = new Configuration()
                .withEnabled(
                        Feature.MOCKING,
                        Feature.SANDBOXING,
                        Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5
                )
                .withWorkingDirectory(workingDirectory)
                .withClasspath(classPath)
                .withClassScheme("${CLASS_NAME}DiffblueTest")
                .withFuzzingIterations(1000)
                .withJacocoXmlTestReportDiffblue(Paths.get("jacoco-diffblue.xml")
                        .toAbsolutePath())
                .withJacocoXmlTestReportManual(Paths.get("jacoco-manual.xml")
                        .toAbsolutePath())
                .withMethodScheme("test${INNER_CLASS_NAME}${UNIT_NAME}")
                .withSourceFileEncoding(StandardCharsets.UTF_8)
                .withEnabled(Feature.SPRING_TESTS_ENABLED);

        // Assigned directly because no with-method exists for it. getMessageFormatter dereferences
        // clientType, so leaving it null would make that call throw NullPointerException.
        configuration.clientType = ClientType.COMMAND_LINE;
        // The inline-immediate-values feature is added only when the INLINE_CONSTANTS flag of
        // DefaultConfiguration is true; otherwise it stays off for built configurations.
        if (DefaultConfiguration.INLINE_CONSTANTS) {
            configuration = configuration.withEnabled(Feature.INLINE_IMMEDIATE_VALUES);
        }

        return configuration;
    }

    /** The boolean facts that each enable a feature when true. */
    private static final List<Pair<Fact<Boolean>, Feature>> FEATURE_OPTIONS = Arrays.asList(
            Pair.of(CommonsFacts.SPECIFIED_COVER_ALL_ENUMS, Feature.COVER_ALL_ENUMS),
            Pair.of(CommonsFacts.SPECIFIED_ENABLE_ANALYZER_SERVICE, Feature.ANALYZER_SERVICE),
            Pair.of(CommonsFacts.SPECIFIED_ENABLE_COVERAGE_REPORTS, Feature.COVERAGE_REPORTS),
            Pair.of(CommonsFacts.SPECIFIED_ENABLE_REPORT, Feature.REPORT),
            Pair.of(CommonsFacts.SPECIFIED_ENABLE_TRACE, Feature.TRACE),
            Pair.of(CommonsFacts.SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES,
                    Feature.INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES),
            Pair.of(CommonsFacts.SPECIFIED_INLINE_ACT_INTO_ASSERT, Feature.INLINE_ACT_INTO_ASSERT),
            Pair.of(CommonsFacts.SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT,
                    Feature.INLINE_ARRANGE_INTO_ACT_ASSERT),
            Pair.of(CommonsFacts.SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES,
                    Feature.INLINE_CHAINED_MEMBER_ACCESSES),
            Pair.of(CommonsFacts.SPECIFIED_INLINE_CONSTRUCTORS, Feature.INLINE_CONSTRUCTORS),
            Pair.of(CommonsFacts.SPECIFIED_INLINE_IMMEDIATE_VALUES, Feature.INLINE_IMMEDIATE_VALUES),
            Pair.of(CommonsFacts.SPECIFIED_JOIN_SIMPLE_TESTS, Feature.JOIN_SIMPLE_TESTS),
            Pair.of(CommonsFacts.SPECIFIED_KEEP_NON_COMPILING_TESTS, Feature.KEEP_NON_COMPILING_TESTS),
            Pair.of(CommonsFacts.SPECIFIED_KEEP_NONDETERMINISTIC_TESTS, Feature.KEEP_NONDETERMINISTIC_TESTS),
            Pair.of(CommonsFacts.SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS, Feature.KEEP_TESTS_WITHOUT_ASSERTIONS),
            Pair.of(CommonsFacts.SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS, Feature.KEEP_TESTS_WITH_VIOLATIONS),
            Pair.of(CommonsFacts.SPECIFIED_KEEP_THROWING_TESTS, Feature.KEEP_THROWING_TESTS),
            Pair.of(CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED, Feature.SPRING_TESTS_ENABLED),
            Pair.of(CommonsFacts.SPECIFIED_SANDBOXING_ENABLED, Feature.SANDBOXING),
            Pair.of(CommonsFacts.SPECIFIED_SKELETON_TESTS_ONLY, Feature.SKELETON_TESTS_ONLY),
            Pair.of(CommonsFacts.SPECIFIED_SKELETON_TESTS_AS_FALLBACK, Feature.SKELETON_TESTS_AS_FALLBACK),
            Pair.of(CommonsFacts.SPECIFIED_SHOW_SECTION_COMMENTS, Feature.SHOW_SECTION_COMMENTS),
            Pair.of(CommonsFacts.SPECIFIED_SPRING_INTEGRATION_TESTS, Feature.SPRING_INTEGRATION_TESTS),
            Pair.of(CommonsFacts.SPECIFIED_STOP_ON_FIRST_SUCCESS, Feature.STOP_ON_FIRST_SUCCESS),
            Pair.of(CommonsFacts.SELECTED_ENABLE_TEST_VALIDATION, Feature.VALIDATION),
            Pair.of(CommonsFacts.SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION, Feature.PREFLIGHT_ENABLE_TEST_EXECUTION),
            Pair.of(CommonsFacts.SELECTED_ENABLE_TEST_VERIFICATION, Feature.VERIFICATION),
            Pair.of(CommonsFacts.SELECTED_DISABLED_IN_AOT_MODE, Feature.USE_DISABLED_IN_AOT_MODE),
            Pair.of(CommonsFacts.SELECTED_REFACTOR_ENABLED, Feature.REFACTORING),
            Pair.of(CommonsFacts.SPECIFIED_SKIP_IF_SERVICE_OUT_OF_RESOURCES,
                    Feature.R025_STRICT_MODE)
    );

    /**
     * Every on/off choice lives in this set. isEnabled is a contains check, and getTestFramework
     * reads the framework choice back from here rather than from a separate field.
     */
    private EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

    private ClientType clientType;
    /**
     * Starts at the default, so a built configuration has an idle timeout. The Facts constructor
     * overwrites it and aborts if the fact is empty.
     */
    private Duration analyzerServiceIdleTimeout = DefaultConfiguration.ANALYZER_SERVICE_IDLE_TIMEOUT;
    private ComplianceLevel complianceLevel;
    /**
     * The Optional fields start empty, so a configuration that never sets them reports absence
     * rather than null.
     */
    private Optional<URI> coverReportsBaseUrl = Optional.empty();
    private Map<String, String> environmentVariables = new LinkedHashMap<>();
    /**
     * Zero until set. buildConfiguration uses 1000, and the Facts constructor requires the fact.
     */
    private int fuzzingIterations;
    private Optional<String> jacocoCommandDiffblue = Optional.empty();
    private Optional<String> jacocoCommandManual = Optional.empty();
    private Optional<Path> jacocoXmlTestReport = Optional.empty();
    private Path jacocoXmlTestReportDiffblue;
    private Path jacocoXmlTestReportManual;
    private List<String> sandboxAllowedJavaNativeInterfacePrefixes = new ArrayList<>();
    /**
     * Null unless mocking was selected and detected in the Facts constructor, or set through
     * withMocksEnabled.
     */
    @Nullable
    private MockitoVersion mockingFramework;
    private List<String> mockPrefixes = new ArrayList<>();
    private List<String> mockStaticClasses = new ArrayList<>();
    private List<String> mockConstructionClasses = new ArrayList<>();
    private Path reportFile;
    private List<String> warningsToSuppress = new ArrayList<>();
    private Path workingDirectory;
    private Classpath classpath;
    private String methodScheme;
    private String classScheme;
    private List<String> activeProfiles = new ArrayList<>();
    private Timeouts perMethodTimeouts;
    private List<String> springConfigurationClasses = new ArrayList<>();
    private Map<String, String> systemProperties = new LinkedHashMap<>();
    private Path testOutputDirectory;
    private Optional<Path> traceDirectory = Optional.empty();
    private Optional<String> validationCommand = Optional.empty();
    private Duration validationTimeout;
    private Optional<String> preflightTestExecutionCommand = Optional.empty();
    private Duration preflightTestExecutionTimeout;
    @Nullable
    private String jacocoVersion;
    private MethodSpecification observerMethodSpecification = new MethodSpecification();
    /**
     * Stays 50 until the Facts constructor or withSpecifiedFacts replaces it from its fact.
     */
    private int analyzerServiceRestartFrequency = 50;
    private ClassName beforeMethodAnnotation;
    private ClassName afterMethodAnnotation;
    private Charset sourceFileEncoding;
    private boolean springTestsEnabled;

    private Configuration() {
        // Used by buildConfiguration and JSON deserialization
    }

    /**
     * Reads every setting from the resolved facts in one pass. Required facts are checked up
     * front, and each later orElseThrow turns an empty value into a CreationException. Features
     * accumulate in a fresh set: the chosen testing framework, the existing-file features, each
     * true boolean fact from the table, the keep-partial options, and the framework, mocking and
     * Spring extras.
     */
    public Configuration(final Facts facts) throws CreationException {
        if (!facts.hasValue(CommonsFacts.SPECIFIED_WORKING_DIRECTORY)) {
            throw new CreationException();
        }

        if (!facts.hasValue(CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES)) {
            throw new CreationException();
        }

        if (!facts.hasValue(CommonsFacts.SELECTED_CLASSPATH)) {
            throw new CreationException();
        }

        // A testing framework must be chosen. An error on the refactoring fact also aborts here,
        // although elsewhere that fact only acts as a feature switch.
        if (!facts.hasValue(CommonsFacts.SELECTED_TESTING_FRAMEWORK) ||
            facts.hasError(CommonsFacts.SELECTED_REFACTOR_ENABLED)) {
            throw new CreationException();
        }

        // Only an error on the coverage-report fact aborts creation; a false value simply leaves
        // that feature off.
        if (facts.hasError(CommonsFacts.SPECIFIED_ENABLE_COVERAGE_REPORTS)) {
            throw new CreationException();
        }

        // A fresh set makes the result independent of any initial contents. The framework feature
        // goes in first, and every later step is a union.
        this.features = EnumSet.noneOf(Feature.class);
        this.features.add(CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts)
                .orElseThrow(CreationException::new));

        // A missing existing-file behaviour aborts creation.
        addExistingFileFeatures(CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR.getValue(facts)
                .orElseThrow(CreationException::new));

        // Each table entry adds its feature only when its boolean fact is true. False or unset
        // facts add nothing, and no entry removes anything.
        for (Pair<Fact<Boolean>, Feature> factFeaturePair : FEATURE_OPTIONS) {
            if (factFeaturePair.first.isTrue(facts)) {
                this.features.add(factFeaturePair.second);
            }
        }

        // The client type chosen here decides which formatter getMessageFormatter returns.
        this.clientType = CommonsFacts.DETECTED_CLIENT_TYPE.getValue(facts).get();

        // Guarded by hasValue, so the field keeps its empty initial Optional when no command was
        // given; the preflight command below follows the same rule.
        if (facts.hasValue(CommonsFacts.SPECIFIED_VALIDATION_COMMAND)) {
            this.validationCommand = CommonsFacts.SPECIFIED_VALIDATION_COMMAND.getValue(facts);
        }

        if (facts.hasValue(CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND)) {
            this.preflightTestExecutionCommand = CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND.getValue(facts);
        }

        // Keeping partial tests enables all the individual keep options
        if (CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS.getValue(facts).orElseThrow(CreationException::new)) {
            addKeepPartialFeatures();
        }

        // optional features for JUnit5 params, old TestNG versions or disabled in AOT mode
        if (CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get().equals(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5) &&
                facts.hasValue(CommonsFacts.DETECTED_JUNIT_JUPITER_PARAMS)) {
            // Parameterised-test support is added only when Jupiter 5 is selected and the params
            // fact has a value; with any other framework that fact is ignored.
            features.add(Feature.JUNIT_JUPITER_PARAMS);
        }
        // Three conditions must hold: TestNG is the selected framework, the version fact has a
        // value, and that value is true. A false value leaves the feature off.
        if (CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).get().equals(Feature.TESTING_FRAMEWORK_TESTNG) &&
                facts.hasValue(CommonsFacts.DETECTED_TESTNG_BELOW_6_9_5) &&
                CommonsFacts.DETECTED_TESTNG_BELOW_6_9_5.getValue(facts).get()) {
            features.add(Feature.TESTNG_BELOW_6_9_5);
        }
        // The boolean table may already have added this feature; EnumSet ignores the duplicate.
        if (CommonsFacts.SELECTED_DISABLED_IN_AOT_MODE.getValue(facts).get()) {
            features.add(Feature.USE_DISABLED_IN_AOT_MODE);
        }

        // Mocking is enabled only when Mockito was detected, mocks were selected and the
        // initialisation fact holds no error. If any one of these fails, control goes to the else
        // branch.
        if (facts.hasValue(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK) &&
                CommonsFacts.SELECTED_MOCKS_ENABLED.isTrue(facts) &&
                !facts.hasError(CommonsFacts.DETECTED_MOCKITO_INITIALIZATION)) {
            features.add(Feature.MOCKING);
            // The detected Mockito version is mapped through MockitoVersion.of. Once mocking is
            // on, the three class lists are required, and an absent one aborts creation.
            mockingFramework = MockitoVersion.of(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getValue(facts)
                    .orElseThrow(CreationException::new).getVersion());
            mockPrefixes = CommonsFacts.SELECTED_MOCK_CLASSES.getValue(facts)
                    .orElseThrow(CreationException::new);
            mockStaticClasses = CommonsFacts.SELECTED_MOCK_STATIC_CLASSES.getValue(facts)
                    .orElseThrow(CreationException::new);
            mockConstructionClasses = CommonsFacts.SELECTED_MOCK_CONSTRUCTION_CLASSES.getValue(facts)
                    .orElseThrow(CreationException::new);
            // The session fact is only read once mocking is on.
            if (CommonsFacts.DETECTED_MOCKITO_SESSION.getValue(facts).get()) {
                features.add(Feature.MOCKITO_SESSION);
            }
        } else {
            // With mocking off, the framework is null and the prefix and static lists become
            // immutable empty lists, so adding to them throws UnsupportedOperationException.
            mockingFramework = null;
            mockPrefixes = Collections.emptyList();
            mockStaticClasses = Collections.emptyList();
        }

        // Applies to Spring Test major version 6 or above. For example, 6.1.2 has major 6 and
        // qualifies, while 5.3.30 has major 5 and does not; no detected version also leaves the
        // feature off.
        if (facts.hasValue(CommonsFacts.DETECTED_SPRING_TEST) &&
                CommonsFacts.DETECTED_SPRING_TEST.getValue(facts).get()
                        .getMajor() >= 6
        ) {
            features.add(Feature.SPRING_MOCKS_MANAGEMENT_FIX);
        }

        // From here on each required setting is unwrapped with orElseThrow, so the first absent
        // one aborts creation and the later assignments never run.
        classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(facts)
                .orElseThrow(CreationException::new);
        environmentVariables = CommonsFacts.SPECIFIED_ENVIRONMENT_VARIABLES.getValue(facts)
                .orElseThrow(CreationException::new);
        // Made absolute here, as withWorkingDirectory also does, so both creation routes store the
        // same form.
        workingDirectory = CommonsFacts.SPECIFIED_WORKING_DIRECTORY.getValue(facts)
                .orElseThrow(CreationException::new).toAbsolutePath();
        analyzerServiceIdleTimeout = CommonsFacts.SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT.getValue(facts)
                .orElseThrow(CreationException::new);
        complianceLevel = CommonsFacts.SELECTED_COMPLIANCE_LEVEL.getValue(facts)
                .orElseThrow(CreationException::new);
        // The reports URL, both JaCoCo commands, the main XML report and the trace directory are
        // optional facts stored as Optionals, so an absent value does not stop creation.
        coverReportsBaseUrl = CommonsFacts.SPECIFIED_REPORTS_URL.getValue(facts);
        fuzzingIterations = CommonsFacts.SPECIFIED_FUZZING_ITERATIONS.getValue(facts)
                .orElseThrow(CreationException::new);
        jacocoCommandDiffblue = CommonsFacts.SPECIFIED_JACOCO_COMMAND_DIFFBLUE.getValue(facts);
        jacocoCommandManual = CommonsFacts.SPECIFIED_JACOCO_COMMAND_MANUAL.getValue(facts);
        jacocoXmlTestReport = CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT.getValue(facts);
        jacocoXmlTestReportDiffblue = CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE.getValue(facts)
                .orElseThrow(CreationException::new);
        jacocoXmlTestReportManual = CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL.getValue(facts)
                .orElseThrow(CreationException::new);
        sandboxAllowedJavaNativeInterfacePrefixes = CommonsFacts.SPECIFIED_ALLOWED_JNI_PREFIXES.getValue(facts)
                .orElseThrow(CreationException::new);
        // Both name templates are stored unexpanded; the placeholders in buildConfiguration, such
        // as ${CLASS_NAME}, show the form they take.
        classScheme = CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.getValue(facts)
                .orElseThrow(CreationException::new);
        methodScheme = CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.getValue(facts)
                .orElseThrow(CreationException::new);
        perMethodTimeouts = CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS.getValue(facts)
                .orElseThrow(CreationException::new);
        reportFile = CommonsFacts.SPECIFIED_REPORT_FILE.getValue(facts)
                .orElseThrow(CreationException::new);
        warningsToSuppress = CommonsFacts.SPECIFIED_WARNINGS_TO_SUPPRESS.getValue(facts)
                .orElseThrow(CreationException::new);
        activeProfiles = CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES.getValue(facts)
                        .orElseThrow(CreationException::new);
        springConfigurationClasses = CommonsFacts.SPECIFIED_SPRING_CONFIGURATION_CLASSES.getValue(facts)
                .orElseThrow(CreationException::new);
        systemProperties = CommonsFacts.SPECIFIED_SYSTEM_PROPERTIES.getValue(facts)
                .orElseThrow(CreationException::new);
        // Made absolute like the working directory.
        testOutputDirectory = CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY.getValue(facts)
                .orElseThrow(CreationException::new).toAbsolutePath();
        traceDirectory = CommonsFacts.SPECIFIED_TRACE_DIRECTORY.getValue(facts);

        validationTimeout = CommonsFacts.SPECIFIED_VALIDATION_TIMEOUT.getValue(facts)
                .orElseThrow(CreationException::new);
        preflightTestExecutionTimeout = CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT.getValue(facts)
                .orElseThrow(CreationException::new);
        // Replaces the default of 50; withSpecifiedFacts can override it again later.
        analyzerServiceRestartFrequency = CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY.getValue(facts)
                .orElseThrow(CreationException::new);

        // Keeps the version text as written through Semver.getOriginalValue, so 0.8.7 stays 0.8.7.
        // With no detected plugin the field stays null.
        if (facts.hasValue(CommonsFacts.DETECTED_JACOCO_PLUGIN_VERSION)) {
            jacocoVersion = CommonsFacts.DETECTED_JACOCO_PLUGIN_VERSION.getValue(facts)
                    .map(Semver::getOriginalValue).orElse(null);
        }
        observerMethodSpecification = CommonsFacts.SPECIFIED_OBSERVER_METHOD_SPECIFICATION
                .getValue(facts)
                .orElseThrow(CreationException::new);

        // The detected encoding is required here, whereas buildConfiguration fixes UTF-8.
        sourceFileEncoding = CommonsFacts.DETECTED_CHARACTER_ENCODING.getValue(facts)
                                .orElseThrow(CreationException::new);
    }

    /**
     * This configuration with the command-line facts that hold a value, read as the Facts
     * constructor reads them: the features of the boolean facts that are true (keeping partial
     * tests keeps each kind, merging or leaving existing files adds their features), the name
     * templates, the per-method timeouts, the analyzer service's restart frequency, the
     * preflight test execution's command and timeout and the trace directory. Unset facts leave
     * their part as it is.
     */
    public Configuration withSpecifiedFacts(final Facts facts) {
        // Uses the same table as the constructor. False or unset facts leave already enabled
        // features in place, so this step can only widen the set.
        for (Pair<Fact<Boolean>, Feature> factFeaturePair : FEATURE_OPTIONS) {
            if (factFeaturePair.first.isTrue(facts)) {
                this.features.add(factFeaturePair.second);
            }
        }
        // Uses isTrue rather than the constructor's orElseThrow, because command-line facts may
        // leave this unset.
        if (CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS.isTrue(facts)) {
            addKeepPartialFeatures();
        }
        // find yields a value only when the fact holds one, so each ifPresent overrides its
        // setting in that case alone.
        CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR.find(facts).ifPresent(this::addExistingFileFeatures);
        CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.find(facts).ifPresent(this::withClassScheme);
        CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.find(facts).ifPresent(this::withMethodScheme);
        CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS.find(facts).ifPresent(this::withPerMethodTimeouts);
        CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY.find(facts)
                .ifPresent(this::withAnalyzerServiceRestartFrequency);
        // Replaces the command only when the fact holds one; otherwise a previously stored command
        // survives.
        if (facts.hasValue(CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND)) {
            this.preflightTestExecutionCommand = CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND.find(facts);
        }
        CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT.find(facts)
                .ifPresent(timeout -> this.preflightTestExecutionTimeout = timeout);
        // Wrapped in Optional.of, so a present directory either replaces an earlier one or fills
        // an empty field.
        CommonsFacts.SPECIFIED_TRACE_DIRECTORY.find(facts).ifPresent(directory -> traceDirectory = Optional.of(directory));
        return this;
    }

    /** MERGE adds the merge feature, NOOP adds merge plus PLUGIN; any other behaviour adds nothing. */
    private void addExistingFileFeatures(final ExistingFileBehavior behavior) {
        // The switch dispatches on the enum constant; a null behaviour throws NullPointerException
        // before any case runs.
        switch (behavior) {
            case MERGE:
                features.add(Feature.MERGE_INTO_EXISTING_TESTS);
                break;
            case NOOP:
                features.add(Feature.MERGE_INTO_EXISTING_TESTS);
                features.add(Feature.PLUGIN);
                break;
            default:
                break;
        }
    }

    /** Keeping partial tests enables each keep option (a set union, whatever is there already). */
    private void addKeepPartialFeatures() {
        features.addAll(Arrays.asList(Feature.KEEP_NON_COMPILING_TESTS,
                Feature.KEEP_NONDETERMINISTIC_TESTS,
                Feature.KEEP_TESTS_WITHOUT_ASSERTIONS,
                Feature.KEEP_TESTS_WITH_VIOLATIONS,
                Feature.KEEP_THROWING_TESTS));
    }

    /**
     * Answers from the feature set, so it reflects every feature added by construction,
     * withEnabled or withSpecifiedFacts, and every removal by withoutEnabled.
     */
    public boolean isEnabled(Feature feature) {
        return features.contains(feature);
    }

    public Set<Feature> getFeatures() {
        // Returns the field itself, not a copy, so adding or removing through the result changes
        // what isEnabled answers.
        return features;
    }

    @TestOnly
    public Configuration withEnabled(Feature... featuresToEnable) {
        // Features that are already enabled, or repeated in the arguments, are ignored by the set.
        features.addAll(Arrays.asList(featuresToEnable));
        return this;
    }

    @TestOnly
    public Configuration withoutEnabled(Feature... featuresToEnable) {
        // Features not enabled are ignored. Removing the only framework feature makes
        // getTestFramework fall back to JUnit Jupiter 5.
        features.removeAll(Arrays.asList(featuresToEnable));
        return this;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public ComplianceLevel getComplianceLevel() {
        return complianceLevel;
    }

    @TestOnly
    public Configuration withComplianceLevel(ComplianceLevel compliance) {
        this.complianceLevel = compliance;
        return this;
    }

    public int getFuzzingIterations() {
        return fuzzingIterations;
    }

    @TestOnly
    public Configuration withFuzzingIterations(int fuzzingIterations) {
        this.fuzzingIterations = fuzzingIterations;
        return this;
    }

    public Optional<String> getJacocoCommandDiffblue() {
        return jacocoCommandDiffblue;
    }

    public Optional<String> getJacocoCommandManual() {
        return jacocoCommandManual;
    }

    public Optional<Path> getJacocoXmlTestReport() {
        return jacocoXmlTestReport;
    }

    public Path getJacocoXmlTestReportDiffblue() {
        return jacocoXmlTestReportDiffblue;
    }

    @TestOnly
    public Configuration withJacocoXmlTestReportDiffblue(Path jacocoXmlTestReportDiffblue) {
        this.jacocoXmlTestReportDiffblue = jacocoXmlTestReportDiffblue;
        return this;
    }

    public Path getJacocoXmlTestReportManual() {
        return jacocoXmlTestReportManual;
    }

    @TestOnly
    public Configuration withJacocoXmlTestReportManual(Path jacocoXmlTestReportManual) {
        this.jacocoXmlTestReportManual = jacocoXmlTestReportManual;
        return this;
    }

    public List<String> getSandboxAllowedJavaNativeInterfacePrefixes() {
        return sandboxAllowedJavaNativeInterfacePrefixes;
    }

    @TestOnly
    public Configuration withSandboxAllowedJavaNativeInterfaces(List<String> sandboxAllowedJavaNativeInterfaces) {
        // The existing list is emptied and refilled in place rather than replaced by the argument,
        // so later changes to the argument do not reach this configuration.
        sandboxAllowedJavaNativeInterfacePrefixes.clear();
        sandboxAllowedJavaNativeInterfacePrefixes.addAll(sandboxAllowedJavaNativeInterfaces);
        return this;
    }

    /**
     * Checks the framework features in fixed priority: TestNG, then JUnit 4.7 to 4.12, then JUnit
     * 4.13, falling back to JUnit Jupiter 5. With both TestNG and JUnit 4.13 enabled the answer is
     * TestNG; with none enabled it is Jupiter 5. Jackson skips it because the value is derived
     * from the features.
     */
    @JsonIgnore
    public TestFrameworkSetting getTestFramework() {
        return isEnabled(Feature.TESTING_FRAMEWORK_TESTNG) ?
                TestFrameworkSetting.TestNG :
                isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12) ?
                        TestFrameworkSetting.JUnit4point7to12 :
                        isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_13) ?
                            TestFrameworkSetting.JUnit4point13 :
                            TestFrameworkSetting.JUnitJupiter5;
    }

    /**
     * Turns mocking on and stores the given lists themselves, so later changes to them show
     * through the getters. The construction-class list keeps its current value.
     */
    @TestOnly
    public Configuration withMocksEnabled(MockitoVersion mockingFramework,
            List<String> mockPrefixes,
            List<String> mockStaticClassNames) {
        features.add(Feature.MOCKING);
        this.mockingFramework = mockingFramework;
        this.mockPrefixes = mockPrefixes;
        this.mockStaticClasses = mockStaticClassNames;
        return this;
    }

    @Nullable
    public MockitoVersion getMockingFramework() {
        return mockingFramework;
    }

    public List<String> getMockPrefixes() {
        return mockPrefixes;
    }

    /**
     * Keeps its initial empty ArrayList when the Facts constructor finds mocking off, unlike the
     * prefix and static lists.
     */
    public List<String> getMockConstructionClasses() {
        return mockConstructionClasses;
    }

    public List<String> getMockStaticClasses() {
        return mockStaticClasses;
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public String getClassScheme() {
        return classScheme;
    }

    public String getMethodScheme() {
        return methodScheme;
    }

    public List<String> getActiveProfiles() {
        return activeProfiles;
    }

    public Timeouts getPerMethodTimeouts() {
        return perMethodTimeouts;
    }

    @TestOnly
    public Configuration withWorkingDirectory(final Path workingDirectory) {
        // Made absolute, matching the Facts constructor.
        this.workingDirectory = workingDirectory.toAbsolutePath();
        return this;
    }

    @TestOnly
    public Configuration withAnalyzerServiceIdleTimeout(final Duration analyzerServiceIdleTimeout) {
        this.analyzerServiceIdleTimeout = analyzerServiceIdleTimeout;
        return this;
    }

    @TestOnly
    public Configuration withAnalyzerServiceRestartFrequency(int analyzerServiceRestartFrequency) {
        this.analyzerServiceRestartFrequency = analyzerServiceRestartFrequency;
        return this;
    }

    public Classpath getClasspath() {
        return classpath;
    }

    /**
     * Derived from the class path, so excluded from JSON like the message formatter.
     */
    @JsonIgnore
    public Optional<JerseyFramework> getJerseyFramework() {
        // Computed from the current class path on every call, so it follows any withClasspath
        // change.
        return JerseyFramework.of(classpath);
    }

    @TestOnly
    public Configuration withClasspath(Classpath classpath) {
        this.classpath = classpath;
        return this;
    }

    public Optional<URI> getCoverReportsBaseUrl() {
        return coverReportsBaseUrl;
    }

    @TestOnly
    public Configuration withCoverReportsBaseUrl(Optional<URI> coverReportsBaseUrl) {
        this.coverReportsBaseUrl = coverReportsBaseUrl;
        return this;
    }

    @TestOnly
    public Configuration withClassScheme(String classScheme) {
        this.classScheme = classScheme;
        return this;
    }

    @TestOnly
    public Configuration withMethodScheme(String methodScheme) {
        this.methodScheme = methodScheme;
        return this;
    }

    @TestOnly
    public Configuration withPerMethodTimeouts(Timeouts perMethodTimeouts) {
        this.perMethodTimeouts = perMethodTimeouts;
        return this;
    }

    @TestOnly
    public Configuration withMockPrefixes(List<String> mockPrefixes) {
        this.mockPrefixes = mockPrefixes;
        return this;
    }

    @TestOnly
    public Configuration withMockStaticClasses(List<String> mockStaticClasses) {
        this.mockStaticClasses = mockStaticClasses;
        return this;
    }

    @TestOnly
    public Configuration withActiveProfiles(List<String> activeProfiles) {
        this.activeProfiles = activeProfiles;
        return this;
    }

    @TestOnly
    public Configuration withSourceFileEncoding(Charset sourceFileEncoding) {
        this.sourceFileEncoding = sourceFileEncoding;
        return this;
    }

    @TestOnly
    public Configuration withSpringConfigurationClasses(List<String> springConfigurationClasses) {
        this.springConfigurationClasses = springConfigurationClasses;
        return this;
    }

    @TestOnly
    public Configuration withWarningsToSuppress(List<String> warningsToSuppress) {
        this.warningsToSuppress = warningsToSuppress;
        return this;
    }

    @TestOnly
    public Configuration withTestOutputDirectory(Path testOutputDirectory) {
        // Stored as given, whereas the Facts constructor makes this path absolute.
        this.testOutputDirectory = testOutputDirectory;
        return this;
    }

    @TestOnly
    public Configuration withValidationCommand(String validationCommand) {
        // Optional.of rejects a null command with NullPointerException; the same holds for
        // withTraceDirectory.
        this.validationCommand = Optional.of(validationCommand);
        return this;
    }

    @TestOnly
    public Configuration withValidationTimeout(Duration validationTimeout) {
        this.validationTimeout = validationTimeout;
        return this;
    }

    public List<String> getWarningsToSuppress() {
        return warningsToSuppress;
    }

    public Duration getAnalyzerServiceIdleTimeout() {
        return analyzerServiceIdleTimeout;
    }

    public int getanalyzerServiceRestartFrequency() {
        return analyzerServiceRestartFrequency;
    }

    public Path getReportFile() {
        return reportFile;
    }

    @TestOnly
    public Configuration withReportFile(Path reportFile) {
        this.reportFile = reportFile;
        return this;
    }

    public List<String> getSpringConfigurationClasses() {
        return springConfigurationClasses;
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public Path getTestOutputDirectory() {
        return testOutputDirectory;
    }

    @TestOnly
    public Configuration withTraceDirectory(Path traceDirectory) {
        this.traceDirectory = Optional.of(traceDirectory);
        return this;
    }

    public Optional<Path> getTraceDirectory() {
        return traceDirectory;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public Optional<String> getValidationCommand() {
        return validationCommand;
    }

    public Optional<String> getPreflightTestExecutionCommand() {
        return preflightTestExecutionCommand;
    }

    public Duration getValidationTimeout() {
        return validationTimeout;
    }

    public Duration getPreflightTestExecutionTimeout() {
        return preflightTestExecutionTimeout;
    }

    @Nullable
    public String getJacocoVersion() {
        return jacocoVersion;
    }

    public MethodSpecification getObserverMethodSpecification() {
        return observerMethodSpecification;
    }

    public Charset getSourceFileEncoding() {
        return sourceFileEncoding;
    }

    @TestOnly
    public Configuration withObserverMethodSpecification(MethodSpecification observerMethodSpecification) {
        this.observerMethodSpecification = observerMethodSpecification;
        return this;
    }

    @JsonIgnore
    public MessageFormatter getMessageFormatter() {
        return getClientType().getMessageFormatter();
    }

    /**
     * Compares the features and most settings field by field. Client type, trace directory, source
     * encoding, the preflight command and timeout, and the mock construction classes take no part,
     * so configurations that differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Configuration that = (Configuration) o;
        return Objects.equals(features, that.features) &&
                Objects.equals(analyzerServiceIdleTimeout, that.analyzerServiceIdleTimeout) &&
                Objects.equals(coverReportsBaseUrl, that.coverReportsBaseUrl) &&
                Objects.equals(environmentVariables, that.environmentVariables) &&
                Objects.equals(complianceLevel, that.complianceLevel) &&
                Objects.equals(fuzzingIterations, that.fuzzingIterations) &&
                Objects.equals(jacocoCommandDiffblue, that.jacocoCommandDiffblue) &&
                Objects.equals(jacocoCommandManual, that.jacocoCommandManual) &&
                Objects.equals(jacocoXmlTestReport, that.jacocoXmlTestReport) &&
                Objects.equals(jacocoXmlTestReportDiffblue, that.jacocoXmlTestReportDiffblue) &&
                Objects.equals(jacocoXmlTestReportManual, that.jacocoXmlTestReportManual) &&
                Objects.equals(
                        sandboxAllowedJavaNativeInterfacePrefixes,
                        that.sandboxAllowedJavaNativeInterfacePrefixes) &&
                mockingFramework == that.mockingFramework &&
                Objects.equals(mockPrefixes, that.mockPrefixes) &&
                Objects.equals(mockStaticClasses, that.mockStaticClasses) &&
                Objects.equals(warningsToSuppress, that.warningsToSuppress) &&
                Objects.equals(workingDirectory, that.workingDirectory) &&
                Objects.equals(classpath, that.classpath) &&
                Objects.equals(classScheme, that.classScheme) &&
                Objects.equals(methodScheme, that.methodScheme) &&
                Objects.equals(perMethodTimeouts, that.perMethodTimeouts) &&
                Objects.equals(activeProfiles, that.activeProfiles) &&
                Objects.equals(reportFile, that.reportFile) &&
                Objects.equals(springConfigurationClasses, that.springConfigurationClasses) &&
                Objects.equals(systemProperties, that.systemProperties) &&
                Objects.equals(testOutputDirectory, that.testOutputDirectory) &&
                Objects.equals(validationCommand, that.validationCommand) &&
                Objects.equals(validationTimeout, that.validationTimeout) &&
                Objects.equals(jacocoVersion, that.jacocoVersion) &&
                Objects.equals(observerMethodSpecification, that.observerMethodSpecification) &&
                Objects.equals(analyzerServiceRestartFrequency, that.analyzerServiceRestartFrequency);
    }

    /**
     * Every field hashed here is also compared by equals, so equal configurations hash alike. The
     * two name schemes are compared by equals but not hashed.
     */
    @Override
    public int hashCode() {
        return Objects.hash(features,
                analyzerServiceIdleTimeout,
                coverReportsBaseUrl,
                environmentVariables,
                complianceLevel,
                fuzzingIterations,
                jacocoCommandDiffblue,
                jacocoCommandManual,
                jacocoXmlTestReport,
                jacocoXmlTestReportDiffblue,
                jacocoXmlTestReportManual,
                sandboxAllowedJavaNativeInterfacePrefixes,
                mockingFramework,
                mockPrefixes,
                mockStaticClasses,
                warningsToSuppress,
                workingDirectory,
                classpath,
                perMethodTimeouts,
                reportFile,
                activeProfiles,
                springConfigurationClasses,
                systemProperties,
                testOutputDirectory,
                validationCommand,
                validationTimeout,
                jacocoVersion,
                observerMethodSpecification,
                analyzerServiceRestartFrequency);
    }

    /**
     * Prints one setting per line after a header, each with a leading space and the platform line
     * separator. mockPrefixes appears under the label mockClasses. Client type, system properties,
     * trace directory, source encoding, preflight settings and mock construction classes are not
     * printed.
     */
    @Override
    public String toString() {
        StringBuilder summary = new StringBuilder();
        final String newline = System.lineSeparator();
        summary.append("Configuration: ").append(newline);
        summary.append(" features=").append(features).append(newline);
        summary.append(" analyzerServiceIdleTimeout=").append(analyzerServiceIdleTimeout)
                .append(newline);
        summary.append(" coverReportsBaseUrl=").append(coverReportsBaseUrl).append(newline);
        summary.append(" environmentVariables=").append(environmentVariables)
                .append(newline);
        summary.append(" complianceLevel=").append(complianceLevel).append(newline);
        summary.append(" fuzzingIterations=").append(fuzzingIterations).append(newline);
        summary.append(" jacocoCommandDiffblue=").append(jacocoCommandDiffblue)
                .append(newline);
        summary.append(" jacocoCommandManual=").append(jacocoCommandManual).append(newline);
        summary.append(" jacocoXmlTestReport=").append(jacocoXmlTestReport).append(newline);
        summary.append(" jacocoXmlTestReportDiffblue=").append(jacocoXmlTestReportDiffblue)
                .append(newline);
        summary.append(" jacocoXmlTestReportManual=").append(jacocoXmlTestReportManual)
                .append(newline);
        summary.append(" sandboxAllowedJavaNativeInterfacePrefixes=")
                .append(sandboxAllowedJavaNativeInterfacePrefixes)
                .append(newline);
        summary.append(" mockingFramework=").append(mockingFramework).append(newline);
        summary.append(" mockClasses=").append(mockPrefixes).append(newline);
        summary.append(" mockStaticClasses=").append(mockStaticClasses).append(newline);
        summary.append(" workingDirectory=").append(workingDirectory).append(newline);
        summary.append(" classpath=").append(classpath).append(newline);
        summary.append(" warningsToSuppress=").append(warningsToSuppress).append(newline);
        summary.append(" perMethodTimeouts=").append(perMethodTimeouts).append(newline);
        summary.append(" reportFile=").append(reportFile).append(newline);
        summary.append(" activeProfiles=").append(activeProfiles).append(newline);
        summary.append(" classScheme=").append(classScheme).append(newline);
        summary.append(" methodScheme=").append(methodScheme).append(newline);
        summary.append(" springConfigurationClasses=").append(springConfigurationClasses)
                .append(newline);
        summary.append(" testOutputDirectory=").append(testOutputDirectory).append(newline);
        summary.append(" validationCommand=").append(validationCommand).append(newline);
        summary.append(" validationTimeout=").append(validationTimeout).append(newline);
        summary.append(" jacocoVersion=").append(jacocoVersion).append(newline);
        summary.append(" observerMethodSpecification=")
                .append(observerMethodSpecification).append(newline);
        summary.append(" analyzerServiceRestartFrequency=")
                .append(analyzerServiceRestartFrequency).append(newline);
        return summary.toString();
    }

    public String toJSON() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(new Jdk8Module());
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new BaseException(
                    new UnexpectedMessage("Cannot serialize the Configuration object", e));
        }
    }

    /**
     * Registers the same two modules as toJSON, so Duration and Optional values read back in the
     * form they were written. A Jackson parse failure becomes an IOException that keeps the cause.
     */
    public static Configuration fromJSON(String serialization) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(new Jdk8Module());
        try {
            return objectMapper.readValue(serialization, Configuration.class);
        } catch (JsonProcessingException e) {
            throw new IOException("Cannot deserialize the Configuration object", e);
        }
    }
}
