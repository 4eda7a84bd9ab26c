/*
 * Declares the named Fact keys that detectors, rules and output code use to store and read
 * settings, as shared static constants. Each key pairs a name, whose SPECIFIED, DETECTED, SELECTED
 * or RECOMMENDED prefix sorts it by source, with a boolean flag. Labelled keys also carry a
 * function that renders the stored value as display text. Unlabelled keys carry none.
 * ConfigDetector uses such Fact objects as the keys of its error and warning maps. The aliases at
 * the end reuse the very same instances, so a value reached through an alias is the value stored
 * under the original key.
 */
package com.zalviren.cover.config;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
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
        new Fact<>(
            "SPECIFIED_BUILD_SYSTEM_CONFIG_FILE",
            false);
        new Fact<>(
            "SPECIFIED_BUILD_SYSTEM_PREFER_GRADLE",
            false);
        new Fact<>(
            "SPECIFIED_BUILD_SYSTEM_PREFER_MAVEN",
            false);
        new Fact<>(
            "SPECIFIED_BUILD_PATH",
            false);
        new Fact<>(
            "SPECIFIED_CLASSPATH",
            false);
        new Fact<>(
            "SPECIFIED_COMPLIANCE_LEVEL",
            false);
        new Fact<>(
            "SPECIFIED_ENTRY_POINT_INCLUDE",
            false);
        new Fact<>(
            "SPECIFIED_ENTRY_POINT_EXCLUDE",
            false);
        new Fact<>(
            "SPECIFIED_ENTRY_POINT_EXCLUDE_EXTENDS",
            false);
        new Fact<>(
            "SPECIFIED_EXISTING_COVERAGE_JACOCO_FILE",
            false);
    }

    /**
     * Static blocks and field initializers run in the order written, so the block above runs
     * before this field is assigned, and the block below runs after it.
     */
    public static final Fact<Boolean> IGNORE_STYLE_CHECKS = new Fact<>(
        "SPECIFIED_IGNORE_STYLE_CHECKS",
        false
    );

    static {
        new Fact<>(
            "SPECIFIED_INCLUDE_DEPENDENT_MODULES",
            false);
        new Fact<>(
            "SPECIFIED_MAX_SIZE_IN_LOC_OF_JAVA_FILES_TO_TEST",
            false);
        new Fact<>(
            "DETECTED_JACOCO_PLUGIN_IS_USED",
            false);
    }

    /**
     * This key and the two below it store class names as plain strings. Nothing in this class
     * checks that a name resolves to a real class.
     */
    public static final Fact<List<String>> MOCK_CLASSES = new Fact<>(
            "SPECIFIED_MOCK_CLASSES",
            false
    );

    public static final Fact<List<String>> MOCK_STATIC_CLASSES = new Fact<>(
            "SPECIFIED_MOCK_STATIC_CLASSES",
            false
    );

    public static final Fact<List<String>> MOCK_CONSTRUCTION_CLASSES = new Fact<>(
            "SPECIFIED_MOCK_CONSTRUCTION_CLASSES",
            false
    );

    /**
     * Unlabelled, so this switch has no formatter here and no display text of its own.
     */
    public static final Fact<Boolean> MOCKS_ENABLED = new Fact<>(
            "SPECIFIED_MOCKS_ENABLED",
        false
    );

    static {
        new Fact<>(
            "SPECIFIED_OPTIMIZE_RULES_FILE",
            false);
        new Fact<>(
            "SPECIFIED_PATCH_DEPTH",
            false);
        new Fact<>(
            "SPECIFIED_PATCH_FILE",
            false);
        new Fact<>(
            "SPECIFIED_REFACTOR_ENABLED",
            false);
    }

    /**
     * A Set, so naming the same framework twice keeps one entry.
     */
    public static final Fact<Set<TestFrameworkSetting>> TESTING_FRAMEWORK = new Fact<>(
            "SPECIFIED_TESTING_FRAMEWORK",
        false
    );

    /**
     * Validation and verification are separate keys, so either can be set without the other.
     */
    public static final Fact<Boolean> ENABLE_TEST_VALIDATION = new Fact<>(
        "SPECIFIED_ENABLE_TEST_VALIDATION",
        false
    );

    public static final Fact<Boolean> ENABLE_TEST_VERIFICATION = new Fact<>(
        "SPECIFIED_ENABLE_TEST_VERIFICATION",
        false
    );

    public static final Fact<Boolean> ENABLE_DUMMY_TEST = new Fact<>(
            "SPECIFIED_ENABLE_DUMMY_TEST",
            false
    );

    /**
     * The two detected Hamcrest keys are distinct objects, each holding its own Dependency. The
     * selected Hamcrest dependency is a third key, ASSERTION_FRAMEWORK_HAMCREST, further down.
     */
    public static final Fact<Dependency> ASSERTION_FRAMEWORK_HAMCREST1 = new Fact<>(
        "DETECTED_ASSERTION_FRAMEWORK_HAMCREST1",
        false
    );

    public static final Fact<Dependency> ASSERTION_FRAMEWORK_HAMCREST2 = new Fact<>(
        "DETECTED_ASSERTION_FRAMEWORK_HAMCREST2",
        false
    );

    static {
        new Fact<>(
            "DETECTED_BUILD_SYSTEM_GRADLE",
            false);
        new Fact<>(
            "DETECTED_BUILD_SYSTEM_MAVEN",
            false);
        new Fact<>(
            "DETECTED_CODE_UNDER_TEST",
            "Found code under test",
            Object::toString,
            false);
    }

    /**
     * Holds the classpath as a list of strings with no label, so it has no display formatter.
     */
    public static final Fact<List<String>> ENVIRONMENT_CLASSPATH = new Fact<>(
            "DETECTED_ENVIRONMENT_CLASSPATH",
        false
    );

    static {
        new Fact<>(
            "SELECTED_EXISTING_COVERAGE_ENTRY_POINTS",
            false);
        new Fact<Long>(
            "DETECTED_HEAP_SIZE_MB",
            "Max heap size",
            mb -> String.format("%d MB", mb),
            false);
    }

    /**
     * Semver::getValue yields the version text held by the Semver. Applied to a null value, the
     * method reference throws NullPointerException. Among the detected, labelled Semver keys, this
     * is the only one whose flag is true.
     */
    public static final Fact<Semver> JAKARTA_API = new Fact<>(
        "DETECTED_JAKARTA_API",
        "JavaEE version",
        Semver::getValue,
        true
    );

    /**
     * A separate object from SELECTED_JAVA_VERSION below, so the detected and the selected version
     * are read and written independently.
     */
    public static final Fact<JavaVersion> JAVA_VERSION = new Fact<>(
            "DETECTED_JAVA_VERSION",
        false
    );

    /**
     * The formatter yields empty text for every value, so true and false render alike.
     */
    public static final Fact<Boolean> JDK_IS_PRESENT = new Fact<>(
        "DETECTED_JDK_IS_PRESENT",
        "JDK presence",
        value -> "",
        false
    );

    static {
        new Fact<>(
            "DETECTED_JUNIT_JUPITER_LAUNCHER",
            false);
        new Fact<>(
            "DETECTED_JUNIT_LAUNCHER",
            false);
    }

    /* A value of true means the JVM that runs the engine is 64bit */
    public final static Fact<Boolean> JVM_IS_64_BIT = new Fact<Boolean>(
            "DETECTED_JVM_IS_64_BIT",
            "64-bit JVM",
            value -> "",
            false
    );

    static {
        new Fact<Boolean>(
            "DETECTED_JAVA_CLASS_VERSION_IS_SUFFICIENT",
            "Class files",
            value -> "",
            false);
    }

    /**
     * Both Kotlin keys are unlabelled. Unlike the labelled Spring versions below, they have no
     * rendering here.
     */
    public static final Fact<Semver> KOTLIN_TEST_VERSION = new Fact<>(
            "DETECTED_KOTLIN_TEST_VERSION",
        false
    );

    public static final Fact<Semver> KOTLIN_VERSION = new Fact<>(
            "DETECTED_KOTLIN_VERSION",
        false
    );

    /**
     * The formatter ignores the stored Boolean and returns empty text, so only the label appears
     * for either value.
     */
    public static final Fact<Boolean> MOCKITO_EXTENSION = new Fact<>(
            "DETECTED_MOCKITO_EXTENSION",
            "Mockito JUnit Jupiter version",
            value -> "",
            false
    );

    /**
     * Unlike CONSTRUCTION_MOCKING below, which renders "Enabled" or "Disabled", this key renders
     * empty text for any value.
     */
    public static final Fact<Boolean> STATIC_MOCKING = new Fact<>(
            "DETECTED_STATIC_MOCKING",
            "Static mocking support",
            value -> "",
            false);

    /**
     * Boolean.TRUE.equals treats null as false. A missing or false value renders as "Disabled"
     * instead of throwing.
     */
    public static final Fact<Boolean> CONSTRUCTION_MOCKING = new Fact<>(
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
    public static final Fact<Boolean> INLINE_MOCK_MAKER = new Fact<>(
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
    public static final Fact<Boolean> CONSTRUCTION_MOCKING_SUPPORTED = new Fact<>(
        "DETECTED_CONSTRUCTION_MOCKING_SUPPORTED",
        "Construction mocking",
        value -> {
            // For example, Boolean.FALSE gives "Unsupported", which is the same text a missing
            // value gives, so the two cases look alike in output.
            if (Boolean.TRUE.equals(value)) {
                return "Supported";
            } else {
                return "Unsupported";
            }
        },
        false
    );

    /**
     * A SELECTED key with no label, so it has no display formatter here.
     */
    public static final Fact<Boolean> MODULE_IS_VALID = new Fact<>(
            "SELECTED_MODULE_IS_VALID",
        false
    );

    /**
     * Renders the version text held by the Semver. A null value would throw when formatted.
     */
    public static final Fact<Semver> SPRING_CORE = new Fact<>(
        "DETECTED_SPRING_CORE",
        "Spring Core",
        Semver::getValue,
        false
    );

    /**
     * Renders like SPRING_CORE. For example, a Semver built from "2.7.0" renders as that same text
     * through getValue.
     */
    public static final Fact<Semver> SPRING_BOOT = new Fact<>(
        "DETECTED_SPRING_BOOT",
        "Spring Boot",
        Semver::getValue,
        false
    );

    public static final Fact<Semver> SPRING_WEB = new Fact<>(
        "DETECTED_SPRING_WEB",
        "Spring Web",
        Semver::getValue,
        false
    );

    /**
     * Each Spring version key has its own label, so their rendered lines can be told apart even
     * though all use Semver::getValue.
     */
    public static final Fact<Semver> SPRING_SECURITY_WEB = new Fact<>(
        "DETECTED_SPRING_SECURITY_WEB",
        "Spring Security Web",
        Semver::getValue,
        false
    );

    public static final Fact<Semver> SPRING_BOOT_TEST = new Fact<>(
        "DETECTED_SPRING_BOOT_TEST",
        "Spring Boot Test",
        Semver::getValue,
        false
    );

    /**
     * As with the other Semver keys, the formatter assumes a non-null value.
     */
    public static final Fact<Semver> SPRING_BOOT_TEST_AUTOCONFIGURE = new Fact<>(
        "DETECTED_SPRING_BOOT_TEST_AUTOCONFIGURE",
        "Spring Boot Test Autoconfigure",
        Semver::getValue,
        false
    );

    /**
     * The detected Webflux starter key. Its recommended counterpart is
     * RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX.
     */
    public static final Fact<Semver> SPRING_BOOT_STARTER_WEBFLUX = new Fact<>(
            "DETECTED_SPRING_BOOT_STARTER_WEBFLUX",
            "Spring Boot Starter Webflux",
            Semver::getValue,
            false
    );

    static {
        new Fact<Semver>(
            "DETECTED_SPRING_BOOT_STARTER_TEST",
            "Spring Boot Starter Test",
            Semver::getValue,
            false);
    }

    /**
     * Not a Spring key, but it is rendered the same way through Semver::getValue.
     */
    public static final Fact<Semver> JACKSON_DATABIND = new Fact<>(
        "DETECTED_JACKSON_DATABIND",
        "Jackson Databind",
        Semver::getValue,
        false
    );

    static {
        new Fact<>(
            "DETECTED_TESTNG_LAUNCHER",
            false);
    }

    /**
     * Renders only the version, not the dependency name. Both the dependency and its version are
     * dereferenced, so neither may be null.
     */
    public static final Fact<Dependency> RECOMMENDED_SPRING_CORE = new Fact<>(
            "RECOMMENDED_SPRING_CORE",
            "Spring Core",
            dependency -> dependency.getVersion().toString(),
            true
    );

    /**
     * Shares the label "Spring Boot" with the detected SPRING_BOOT key, so only the key name tells
     * the detected and recommended entries apart. Every RECOMMENDED key in this class has its flag
     * set to true.
     */
    public static final Fact<Dependency> RECOMMENDED_SPRING_BOOT = new Fact<>(
            "RECOMMENDED_SPRING_BOOT",
            "Spring Boot",
            dependency -> dependency.getVersion().toString(),
            true
    );

    /**
     * Stores the whole Dependency, but the formatter prints only its version.
     */
    public static final Fact<Dependency> RECOMMENDED_SPRING_WEB = new Fact<>(
            "RECOMMENDED_SPRING_WEB",
            "Spring Web",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Fact<Dependency> RECOMMENDED_SPRING_SECURITY_WEB = new Fact<>(
            "RECOMMENDED_SPRING_SECURITY_WEB",
            "Spring Security Web",
            dependency -> dependency.getVersion().toString(),
            true
    );

    /**
     * Has no DETECTED counterpart in this class. The detected Spring Test version lives in
     * CommonsFacts.DETECTED_SPRING_TEST, aliased below as TEST_VERSION.
     */
    public static final Fact<Dependency> RECOMMENDED_SPRING_TEST = new Fact<>(
            "RECOMMENDED_SPRING_TEST",
            "Spring Test",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Fact<Dependency> RECOMMENDED_SPRING_BOOT_TEST = new Fact<>(
            "RECOMMENDED_SPRING_BOOT_TEST",
            "Spring Boot Test",
            dependency -> dependency.getVersion().toString(),
            true
    );

    public static final Fact<Dependency> RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE = new Fact<>(
            "RECOMMENDED_SPRING_BOOT_TEST_AUTOCONFIGURE",
            "Spring Boot Test Autoconfigure",
            dependency -> dependency.getVersion().toString(),
            true
    );

    static {
        new Fact<Dependency>(
            "RECOMMENDED_SPRING_BOOT_STARTER_TEST",
            "Spring Boot Starter Test",
            dependency -> dependency.getVersion().toString(),
            true);
    }

    /**
     * Like every recommended Spring key, it dereferences getVersion, so a Dependency without a
     * version throws when formatted.
     */
    public static final Fact<Dependency> RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX = new Fact<>(
        "RECOMMENDED_SPRING_BOOT_STARTER_WEBFLUX",
        "Spring Boot Starter Webflux",
        dependency -> dependency.getVersion().toString(),
        true
    );

    /**
     * The detected profiles. SPRING_PROFILES_SELECTED is a separate key that has the formatter,
     * and MAIN_SPRING_PROFILES below is an alias of this one.
     */
    public static final Fact<List<String>> SPRING_PROFILES = new Fact<>(
            "DETECTED_SPRING_PROFILES",
        false
    );

    static {
        new Fact<>(
            "DETECTED_SUREFIRE_VERSION",
            false);
    }

    /**
     * The JUnit and Jupiter API keys hold the full Dependency and have no label, so they render
     * nothing here.
     */
    public static final Fact<Dependency> TESTING_FRAMEWORK_JUNIT = new Fact<>(
        "DETECTED_TESTING_FRAMEWORK_JUNIT",
        false
    );

    public static final Fact<Dependency> TESTING_FRAMEWORK_JUNIT_JUPITER_API = new Fact<>(
            "DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API",
        false
    );

    /**
     * The only framework dependency key with a label. Its version is rendered through toString, so
     * the version must be non-null.
     */
    public static final Fact<Dependency> TESTING_FRAMEWORK_TESTNG = new Fact<>(
            "DETECTED_TESTING_FRAMEWORK_TESTNG",
            "Testing framework",
            dependency -> dependency.getVersion().toString(),
            false
    );

    static {
        new Fact<>(
            "DETECTED_JUNIT_VINTAGE_ENGINE",
            false);
        new Fact<Dependency>(
            "SELECTED_JUNIT_VINTAGE_ENGINE",
            "JUnit Vintage Engine",
            dependency -> dependency.getVersion().toString(),
            false);
    }

    /**
     * Renders empty text whatever dependency is stored.
     */
    public static final Fact<Dependency> TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE = new Fact<>(
            "DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE",
            "Testing framework engine",
            dependency -> "",
            false
    );

    /**
     * The JUnit, Jupiter and TestNG execution keys are independent Booleans, so these keys alone
     * do not prevent more than one from being true.
     */
    public static final Fact<Boolean> TESTS_EXECUTE_WITH_JUNIT = new Fact<>(
        "DETECTED_TESTS_EXECUTE_WITH_JUNIT",
            false
    );

    public static final Fact<Boolean> TESTS_EXECUTE_WITH_JUNIT_JUPITER = new Fact<>(
        "DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER",
            false
    );

    static {
        new Fact<>(
            "DETECTED_TESTS_EXECUTE_WITH_JACOCO_JUNIT",
            "JaCoCo execution",
            value -> "",
            false);
        new Fact<Boolean>(
            "DETECTED_TESTS_EXECUTE_WITH_JACOCO_JUPITER",
            "JaCoCo execution",
            value -> "",
            false);
    }

    /**
     * Unlabelled, unlike the JaCoCo execution keys in the block above.
     */
    public static final Fact<Boolean> TESTS_EXECUTE_WITH_TESTNG = new Fact<>(
        "DETECTED_TESTS_EXECUTE_WITH_TESTNG",
        false
    );

    /**
     * The backend is never rendered. Only the "Indexing" label carries text.
     */
    public static final Fact<AnalysisBackend> USER_CODE_INFORMATION = new Fact<>(
            "DETECTED_USER_CODE_INFORMATION",
            "Indexing",
            backend -> "",
            false
    );

    /**
     * Keyed by library name, so each library holds one version. A second version for the same name
     * replaces the first.
     */
    public static final Fact<Map<String, Semver>> LIBRARY_TO_VERSION_MAP = new Fact<>(
        "DETECTED_LIBRARY_TO_VERSION_MAP",
        false
    );

    /**
     * Renders name and version joined by one space. For example, name "hamcrest" and version "2.2"
     * give "hamcrest 2.2". A null name or version prints as "null" rather than failing.
     */
    public static final Fact<Dependency> ASSERTION_FRAMEWORK_HAMCREST = new Fact<>(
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
    public static final Fact<BuildSystemSetup> BUILD_SYSTEM = new Fact<>(
        "SELECTED_BUILD_SYSTEM",
        "Build system setup",
        argument -> argument.getBuildTool().toString(),
        false
    );

    /**
     * Renders through BuildTool::toString. PROJECT_DEPENDENCIES below refers to this same object.
     */
    public static final Fact<BuildTool> BUILD_SYSTEM_NAME = new Fact<>(
        "SELECTED_BUILD_SYSTEM_NAME",
        "Build system",
        BuildTool::toString,
        true
    );

    /**
     * Unlabelled, so unlike SUREFIRE_VERSION this Semver key has no formatter here.
     */
    public static final Fact<Semver> BUILD_SYSTEM_VERSION = new Fact<>(
        "SELECTED_BUILD_SYSTEM_VERSION",
        false
    );

    static {
        new Fact<>(
            "SELECTED_ENTRY_POINTS",
            "Methods to test",
            methods -> "",
            false);
    }

    /**
     * Unlike the detected JAVA_VERSION key, this one has a label. A null value throws in the
     * formatter.
     */
    public static final Fact<JavaVersion> SELECTED_JAVA_VERSION = new Fact<>(
            "SELECTED_JAVA_VERSION",
            "Java version",
        version -> version.toString(),
        true
    );

    /**
     * Renders empty text, so only the label shows whether or not tests run.
     */
    public static final Fact<Boolean> EXECUTE_TESTS = new Fact<>(
            "SELECTED_EXECUTE_TESTS",
            "Test execution",
            value -> "",
            false
    );

    static {
        new Fact<>(
            "SELECTED_LAUNCHER",
            "Launcher",
            (e) -> e.toString(),
            true);
        new Fact<Boolean>(
            "SELECTED_PATCH_CLASSES",
            false);
    }

    /**
     * An empty list renders as "default". Otherwise the profiles are joined by TextFormat.join. A
     * null list throws.
     */
    public static final Fact<List<String>> SPRING_PROFILES_SELECTED = new Fact<>(
            "SELECTED_SPRING_PROFILES",
            "Active Spring profile(s)",
        (List<String> profiles) -> profiles.isEmpty() ? "default" : TextFormat.join(profiles),
        true
    );

    /**
     * Renders with Semver::toString, whereas the Spring keys use Semver::getValue. A null value
     * throws in either case.
     */
    public final static Fact<Semver> SUREFIRE_VERSION = new Fact<>(
            "SELECTED_SUREFIRE_VERSION",
        "Surefire version",
        Semver::toString,
        true
    );

    // Other names under which the checks use the keys above.

    public static final Fact<Dependency> TESTING_FRAMEWORK_TESTNG_API = TESTING_FRAMEWORK_TESTNG;

    /**
     * Static fields initialize in the order written, so each alias must stay below the field it
     * names. Placed above it, the reference would be an illegal forward reference and would not
     * compile.
     */
    public static final Fact<Semver> CORE_VERSION = SPRING_CORE;

    public static final Fact<Semver> WEB_VERSION = SPRING_WEB;

    /**
     * The only alias that points outside this class, at CommonsFacts.DETECTED_SPRING_TEST.
     */
    public static final Fact<Semver> TEST_VERSION = CommonsFacts.DETECTED_SPRING_TEST;

    public static final Fact<Semver> BOOT_VERSION = SPRING_BOOT;

    public static final Fact<Semver> BOOT_TEST_VERSION = SPRING_BOOT_TEST;

    /**
     * The recommended aliases refer to the Dependency keys, not the detected Semver ones, so
     * values read through them render only getVersion.
     */
    public static final Fact<Dependency> RECOMMENDED_CORE = RECOMMENDED_SPRING_CORE;

    public static final Fact<Dependency> RECOMMENDED_BOOT = RECOMMENDED_SPRING_BOOT;

    public static final Fact<Dependency> RECOMMENDED_BOOT_TEST = RECOMMENDED_SPRING_BOOT_TEST;

    /**
     * Holds a BuildTool because it is the very object BUILD_SYSTEM_NAME.
     */
    public static final Fact<BuildTool> PROJECT_DEPENDENCIES = BUILD_SYSTEM_NAME;

    /**
     * Refers to the detected, unlabelled profile list.
     */
    public static final Fact<List<String>> MAIN_SPRING_PROFILES = SPRING_PROFILES;

    /**
     * Refers to the selected profiles, so an empty list read through this name still renders as
     * "default".
     */
    public static final Fact<List<String>> SPRING_PROFILES_CHECK = SPRING_PROFILES_SELECTED;
}
