package com.zalviren.cover.config;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.ProjectDependencies;
import com.zalviren.cover.commons.facts.Argument;
import com.zalviren.cover.commons.testing.TestFramework;
import com.zalviren.cover.utils.TextFormat;
import com.zalviren.dependency.build.BuildSystemSetup;
import com.vdurmont.semver4j.Semver;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys for specified, detected, selected and recommended settings. A key built with only a name
 * and a flag has no display label. The four-argument form adds a label and a function that turns
 * the stored value into display text.
 */
public final class ConfigurationKeys {
    static {
        new Argument<>(
            "SPECIFIED_BUILD_SYSTEM_CONFIG_FILE",
            false);
        new Argument<>(
            "SPECIFIED_BUILD_SYSTEM_PREFER_GRADLE",
            false);
        new Argument<>(
            "SPECIFIED_BUILD_SYSTEM_PREFER_MAVEN",
            false);
        new Argument<>(
            "SPECIFIED_BUILD_PATH",
            false);
        new Argument<>(
            "SPECIFIED_CLASSPATH",
            false);
        new Argument<>(
            "SPECIFIED_COMPLIANCE_LEVEL",
            false);
        new Argument<>(
            "SPECIFIED_ENTRY_POINT_INCLUDE",
            false);
        new Argument<>(
            "SPECIFIED_ENTRY_POINT_EXCLUDE",
            false);
        new Argument<>(
            "SPECIFIED_ENTRY_POINT_EXCLUDE_EXTENDS",
            false);
        new Argument<>(
            "SPECIFIED_EXISTING_COVERAGE_JACOCO_FILE",
            false);
    }

    public static final Argument<Boolean> IGNORE_STYLE_CHECKS = new Argument<>(
        "SPECIFIED_IGNORE_STYLE_CHECKS",
        false
    );

    static {
        new Argument<>(
            "SPECIFIED_INCLUDE_DEPENDENT_MODULES",
            false);
        new Argument<>(
            "SPECIFIED_MAX_SIZE_IN_LOC_OF_JAVA_FILES_TO_TEST",
            false);
        new Argument<>(
            "DETECTED_JACOCO_PLUGIN_IS_USED",
            false);
    }

    public static final Argument<List<String>> MOCK_CLASSES = new Argument<>(
            "SPECIFIED_MOCK_CLASSES",
            false
    );

    public static final Argument<List<String>> MOCK_STATIC_CLASSES = new Argument<>(
            "SPECIFIED_MOCK_STATIC_CLASSES",
            false
    );

    public static final Argument<List<String>> MOCK_CONSTRUCTION_CLASSES = new Argument<>(
            "SPECIFIED_MOCK_CONSTRUCTION_CLASSES",
            false
    );

    public static final Argument<Boolean> MOCKS_ENABLED = new Argument<>(
            "SPECIFIED_MOCKS_ENABLED",
        false
    );

    static {
        new Argument<>(
            "SPECIFIED_OPTIMIZE_RULES_FILE",
            false);
        new Argument<>(
            "SPECIFIED_PATCH_DEPTH",
            false);
        new Argument<>(
            "SPECIFIED_PATCH_FILE",
            false);
        new Argument<>(
            "SPECIFIED_REFACTOR_ENABLED",
            false);
    }

    /**
     * A Set, so naming the same framework twice keeps one entry.
     */
    public static final Argument<Set<TestFramework>> TESTING_FRAMEWORK = new Argument<>(
            "SPECIFIED_TESTING_FRAMEWORK",
        false
    );

    public static final Argument<Boolean> ENABLE_TEST_VALIDATION = new Argument<>(
        "SPECIFIED_ENABLE_TEST_VALIDATION",
        false
    );

    public static final Argument<Boolean> ENABLE_TEST_VERIFICATION = new Argument<>(
        "SPECIFIED_ENABLE_TEST_VERIFICATION",
        false
    );

    public static final Argument<Boolean> ENABLE_DUMMY_TEST = new Argument<>(
            "SPECIFIED_ENABLE_DUMMY_TEST",
            false
    );

    public static final Argument<Dependency> ASSERTION_FRAMEWORK_HAMCREST1 = new Argument<>(
        "DETECTED_ASSERTION_FRAMEWORK_HAMCREST1",
        false
    );

    public static final Argument<Dependency> ASSERTION_FRAMEWORK_HAMCREST2 = new Argument<>(
        "DETECTED_ASSERTION_FRAMEWORK_HAMCREST2",
        false
    );

    static {
        new Argument<>(
            "DETECTED_BUILD_SYSTEM_GRADLE",
            false);
        new Argument<>(
            "DETECTED_BUILD_SYSTEM_MAVEN",
            false);
        new Argument<>(
            "DETECTED_CODE_UNDER_TEST",
            "Found code under test",
            Object::toString,
            false);
    }

    public static final Argument<List<String>> ENVIRONMENT_CLASSPATH = new Argument<>(
            "DETECTED_ENVIRONMENT_CLASSPATH",
        false
    );

    static {
        new Argument<>(
            "SELECTED_EXISTING_COVERAGE_ENTRY_POINTS",
            false);
        new Argument<Long>(
            "DETECTED_HEAP_SIZE_MB",
            "Max heap size",
            mb -> String.format("%d MB", mb),
            false);
    }

    public static final Argument<Semver> JAKARTA_API = new Argument<>(
        "DETECTED_JAKARTA_API",
        "JavaEE version",
        Semver::getValue,
        true
    );

    public static final Argument<JavaVersion> JAVA_VERSION = new Argument<>(
            "DETECTED_JAVA_VERSION",
        false
    );

    /**
     * The formatter yields empty text for every value, so true and false render alike.
     */
    public static final Argument<Boolean> JDK_IS_PRESENT = new Argument<>(
        "DETECTED_JDK_IS_PRESENT",
        "JDK presence",
        value -> "",
        false
    );

    static {
        new Argument<>(
            "DETECTED_JUNIT_JUPITER_LAUNCHER",
            false);
        new Argument<>(
            "DETECTED_JUNIT_LAUNCHER",
            false);
    }

    /* A value of true means the JVM that runs the engine is 64bit */
    public final static Argument<Boolean> JVM_IS_64_BIT = new Argument<Boolean>(
            "DETECTED_JVM_IS_64_BIT",
            "64-bit JVM",
            value -> "",
            false
    );

    static {
        new Argument<Boolean>(
            "DETECTED_JAVA_CLASS_VERSION_IS_SUFFICIENT",
            "Class files",
            value -> "",
            false);
    }

    public static final Argument<Semver> KOTLIN_TEST_VERSION = new Argument<>(
            "DETECTED_KOTLIN_TEST_VERSION",
        false
    );

    public static final Argument<Semver> KOTLIN_VERSION = new Argument<>(
            "DETECTED_KOTLIN_VERSION",
        false
    );

    public static final Argument<Boolean> MOCKITO_EXTENSION = new Argument<>(
            "DETECTED_MOCKITO_EXTENSION",
            "Mockito JUnit Jupiter version",
            value -> "",
            false
    );

    public static final Argument<Boolean> STATIC_MOCKING = new Argument<>(
            "DETECTED_STATIC_MOCKING",
            "Static mocking support",
            value -> "",
            false);

    /**
     * Boolean.TRUE.equals treats null as false. A missing or false value renders as "Disabled"
     * instead of throwing.
     */
    public static final Argument<Boolean> CONSTRUCTION_MOCKING = new Argument<>(
            "DETECTED_CONSTRUCTION_MOCKING",
        "Construction mocking",
            value -> {
                if (Boolean.TRUE.equals(value)) {
                    return "Enabled";
                } else {
                    return "Disabled";
                }
            },
        false
    );

    /**
     * Same rendering as construction mocking: only Boolean.TRUE gives "Enabled", and null gives
     * "Disabled".
     */
    public static final Argument<Boolean> INLINE_MOCK_MAKER = new Argument<>(
            "DETECTED_INLINE_MOCK_MAKER",
        "Inline mock maker",
            value -> {
                if(Boolean.TRUE.equals(value)) {
                    return "Enabled";
                }else {
                    return "Disabled";
                }
            },
        false
    );

    /**
     * Reports whether the feature is available, in contrast to the enabled and disabled keys
     * above. Null renders as "Unsupported".
     */
    public static final Argument<Boolean> CONSTRUCTION_MOCKING_SUPPORTED = new Argument<>(
        "DETECTED_CONSTRUCTION_MOCKING_SUPPORTED",
        "Construction mocking",
        value -> {
            if (Boolean.TRUE.equals(value)) {
                return "Supported";
            } else {
                return "Unsupported";
            }
        },
        false
    );

    public static final Argument<Boolean> MODULE_IS_VALID = new Argument<>(
            "SELECTED_MODULE_IS_VALID",
        false
    );

    /**
     * Renders the version text held by the Semver. A null value would throw when formatted.
     */
    public static final Argument<Semver> SPRING_CORE = new Argument<>(
        "DETECTED_SPRING_CORE",
        "Spring Core",
        Semver::getValue,
        false
    );

    public static final Argument<Semver> SPRING_BOOT = new Argument<>(
        "DETECTED_SPRING_BOOT",
        "Spring Boot",
        Semver::getValue,
        false
    );

    public static final Argument<Semver> SPRING_WEB = new Argument<>(
        "DETECTED_SPRING_WEB",
        "Spring Web",
        Semver::getValue,
        false
    );

    public static final Argument<Semver> SPRING_SECURITY_WEB = new Argument<>(
        "DETECTED_SPRING_SECURITY_WEB",
        "Spring Security Web",
        Semver::getValue,
        false
    );

    public static final Argument<Semver> SPRING_BOOT_TEST = new Argument<>(
        "DETECTED_SPRING_BOOT_TEST",
        "Spring Boot Test",
        Semver::getValue,
        false
    );

    public static final Argument<Semver> SPRING_BOOT_TEST_AUTOCONFIGURE = new Argument<>(
        "DETECTED_SPRING_BOOT_TEST_AUTOCONFIGURE",
        "Spring Boot Test Autoconfigure",
        Semver::getValue,
        false
    );

    public static final Argument<Semver> SPRING_BOOT_STARTER_WEBFLUX = new Argument<>(
            "DETECTED_SPRING_BOOT_STARTER_WEBFLUX",
            "Spring Boot Starter Webflux",
            Semver::getValue,
            false
    );

    static {
        new Argument<Semver>(
            "DETECTED_SPRING_BOOT_STARTER_TEST",
            "Spring Boot Starter Test",
            Semver::getValue,
            false);
    }

    public static final Argument<Semver> JACKSON_DATABIND = new Argument<>(
        "DETECTED_JACKSON_DATABIND",
        "Jackson Databind",
        Semver::getValue,
        false
    );

    static {
        new Argument<>(
            "DETECTED_TESTNG_LAUNCHER",
            false);
    }

    /**
     * Renders only the version, not the dependency name. Both the dependency and its version are
     * dereferenced, so neither may be null.
     */
    public static final Argument<Dependency> RECOMMENDED_SPRING_CORE = new Argument<>(
            "RECOMMENDED_SPRING_CORE",
            "Spring Core",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Argument<Dependency> RECOMMENDED_SPRING_BOOT = new Argument<>(
            "RECOMMENDED_SPRING_BOOT",
            "Spring Boot",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Argument<Dependency> RECOMMENDED_SPRING_WEB = new Argument<>(
            "RECOMMENDED_SPRING_WEB",
            "Spring Web",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Argument<Dependency> RECOMMENDED_SPRING_SECURITY_WEB = new Argument<>(
            "RECOMMENDED_SPRING_SECURITY_WEB",
            "Spring Security Web",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Argument<Dependency> RECOMMENDED_SPRING_TEST = new Argument<>(
            "RECOMMENDED_SPRING_TEST",
            "Spring Test",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Argument<Dependency> RECOMMENDED_SPRING_BOOT_TEST = new Argument<>(
            "RECOMMENDED_SPRING_BOOT_TEST",
            "Spring Boot Test",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Argument<Dependency> RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE = new Argument<>(
            "RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE",
            "Spring Boot Test Autoconfigure",
            dependency -> dependency.getVersion().toString(),
            true
    );

    static {
        new Argument<Dependency>(
            "RECOMMENDED_SPRING_BOOT_STARTER_TEST",
            "Spring Boot Starter Test",
            dependency -> dependency.getVersion().toString(),
            true);
    }

    public static final Argument<Dependency> RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX = new Argument<>(
        "RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX",
        "Spring Boot Starter Webflux",
        dependency -> dependency.getVersion().toString(),
        true
    );

    public static final Argument<List<String>> SPRING_PROFILES = new Argument<>(
            "DETECTED_SPRING_PROFILES",
        false
    );

    static {
        new Argument<>(
            "DETECTED_SUREFIRE_VERSION",
            false);
    }

    public static final Argument<Dependency> DETECTED_TESTING_FRAMEWORK_JUNIT = new Argument<>(
        "DETECTED_TESTING_FRAMEWORK_JUNIT",
        false
    );

    public static final Argument<Dependency> DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API = new Argument<>(
            "DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API",
        false
    );

    /**
     * The only framework dependency key with a label. Its version is rendered through toString, so
     * the version must be non-null.
     */
    public static final Argument<Dependency> DETECTED_TESTING_FRAMEWORK_TESTNG = new Argument<>(
            "DETECTED_TESTING_FRAMEWORK_TESTNG",
            "Testing framework",
            dependency -> dependency.getVersion().toString(),
            false
    );

    static {
        new Argument<>(
            "DETECTED_JUNIT_VINTAGE_ENGINE",
            false);
        new Argument<Dependency>(
            "SELECTED_JUNIT_VINTAGE_ENGINE",
            "JUnit Vintage Engine",
            dependency -> dependency.getVersion().toString(),
            false);
    }

    /**
     * Renders empty text whatever dependency is stored.
     */
    public static final Argument<Dependency> DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE = new Argument<>(
            "DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE",
            "Testing framework engine",
            dependency -> "",
            false
    );

    public static final Argument<Boolean> DETECTED_TESTS_EXECUTE_WITH_JUNIT = new Argument<>(
        "DETECTED_TESTS_EXECUTE_WITH_JUNIT",
            false
    );

    public static final Argument<Boolean> DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER = new Argument<>(
        "DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER",
            false
    );

    static {
        new Argument<>(
            "DETECTED_TESTS_EXECUTE_WITH_JACOCO_JUNIT",
            "JaCoCo execution",
            value -> "",
            false);
        new Argument<Boolean>(
            "DETECTED_TESTS_EXECUTE_WITH_JACOCO_JUPITER",
            "JaCoCo execution",
            value -> "",
            false);
    }

    public static final Argument<Boolean> DETECTED_TESTS_EXECUTE_WITH_TESTNG = new Argument<>(
        "DETECTED_TESTS_EXECUTE_WITH_TESTNG",
        false
    );

    /**
     * The backend is never rendered. Only the "Indexing" label carries text.
     */
    public static final Argument<AnalysisBackend> USER_CODE_INFORMATION = new Argument<>(
            "DETECTED_USER_CODE_INFORMATION",
            "Indexing",
            backend -> "",
            false
    );

    /**
     * Keyed by library name, so each library holds one version. A second version for the same name
     * replaces the first.
     */
    public static final Argument<Map<String, Semver>> LIBRARY_TO_VERSION_MAP = new Argument<>(
        "DETECTED_LIBRARY_TO_VERSION_MAP",
        false
    );

    /**
     * Renders name and version joined by one space. For example, name "hamcrest" and version "2.2"
     * give "hamcrest 2.2". A null name or version prints as "null" rather than failing.
     */
    public static final Argument<Dependency> ASSERTION_FRAMEWORK_HAMCREST = new Argument<>(
        "SELECTED_ASSERTION_FRAMEWORK_HAMCREST",
        "Hamcrest",
        dependency -> String.format("%s %s",
                dependency.getName(),
                dependency.getVersion()),
        true
    );

    /**
     * Renders only the build tool of the setup. getBuildTool must not return null.
     */
    public static final Argument<BuildSystemSetup> BUILD_SYSTEM = new Argument<>(
        "SELECTED_BUILD_SYSTEM",
        "Build system setup",
        argument -> argument.getBuildTool().toString(),
        false
    );

    public static final Argument<ProjectDependencies> BUILD_SYSTEM_NAME = new Argument<>(
        "SELECTED_BUILD_SYSTEM_NAME",
        "Build system",
        ProjectDependencies::toString,
        true
    );

    public static final Argument<Semver> BUILD_SYSTEM_VERSION = new Argument<>(
        "SELECTED_BUILD_SYSTEM_VERSION",
        false
    );

    static {
        new Argument<>(
            "SELECTED_ENTRY_POINTS",
            "Methods to test",
            methods -> "",
            false);
    }

    /**
     * Unlike the detected JAVA_VERSION key, this one has a label. A null value throws in the
     * formatter.
     */
    public static final Argument<JavaVersion> SELECTED_JAVA_VERSION = new Argument<>(
            "SELECTED_JAVA_VERSION",
            "Java version",
        version -> version.toString(),
        true
    );

    /**
     * Renders empty text, so only the label shows whether or not tests run.
     */
    public static final Argument<Boolean> EXECUTE_TESTS = new Argument<>(
            "SELECTED_EXECUTE_TESTS",
            "Test execution",
            value -> "",
            false
    );

    static {
        new Argument<>(
            "SELECTED_LAUNCHER",
            "Launcher",
            (e) -> e.toString(),
            true);
        new Argument<Boolean>(
            "SELECTED_PATCH_CLASSES",
            false);
    }

    /**
     * An empty list renders as "default". Otherwise the profiles are joined by TextFormat.join. A
     * null list throws.
     */
    public static final Argument<List<String>> SPRING_PROFILES_SELECTED = new Argument<>(
            "SELECTED_SPRING_PROFILES",
            "Active Spring profile(s)",
        (List<String> profiles) -> profiles.isEmpty() ? "default" : TextFormat.join(profiles),
        true
    );

    public final static Argument<Semver> SUREFIRE_VERSION = new Argument<>(
            "SELECTED_SUREFIRE_VERSION",
        "Surefire version",
        Semver::toString,
        true
    );
}
