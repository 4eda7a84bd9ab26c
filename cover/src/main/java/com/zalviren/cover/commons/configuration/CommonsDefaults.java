/*
 * Holds shared default constants built from values in DefaultConfiguration: one Timeouts object
 * and many Dependency objects, each made by pairing a DependencyType with a version through
 * makeDependency. Several constants are aliases that hold the same object as another constant, so
 * a "to detect" name and a "recommended" name can refer to one dependency. Static fields are
 * initialized in textual order, and an alias placed above the constant it names would be an
 * illegal forward reference and fail to compile.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.utils.DefaultConfiguration;

/**
 * <p>Utility class for providing default (i.e. recommended) values,
 * shared between components dealing with common tasks or files.</p>
 */
public class CommonsDefaults {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private CommonsDefaults() {}

    /**
     * The three values are passed in the order soft per-method, hard per-method, then Spring
     * startup.
     */
    public static final Timeouts PER_METHOD_TIMEOUTS = new Timeouts(
        DefaultConfiguration.PER_METHOD_SOFT_TIMEOUT,
        DefaultConfiguration.PER_METHOD_HARD_TIMEOUT,
        DefaultConfiguration.SPRING_STARTUP_TIMEOUT
    );

    public static final Dependency DERBY_RECOMMENDED_DEPENDENCY =
        DependencyType.DERBY.makeDependency(DefaultConfiguration.DERBY_RECOMMENDED_VERSION);

    /**
     * Detection looks for the Jupiter API artifact, while the recommendation below adds the
     * engine; both use the same Jupiter 5 version.
     */
    public static final Dependency JUNIT_JUPITER_DEPENDENCY_TO_DETECT =
        DependencyType.JUNIT_JUPITER_API.makeDependency(DefaultConfiguration.JUNIT_JUPITER5_RECOMMENDED_VERSION);

    public static final Dependency JUNIT_JUPITER_RECOMMENDED_DEPENDENCY =
        DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(DefaultConfiguration.JUNIT_JUPITER5_RECOMMENDED_VERSION);

    /**
     * The vintage engine uses the Jupiter 5 version, not the JUnit 4 version.
     */
    public static final Dependency JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY =
        DependencyType.JUNIT_VINTAGE_ENGINE.makeDependency(DefaultConfiguration.JUNIT_JUPITER5_RECOMMENDED_VERSION);

    public static final Dependency JUNIT_PLATFORM_LAUNCHER_RECOMMENDED_DEPENDENCY =
        DependencyType.JUNIT_PLATFORM_LAUNCHER.makeDependency(DefaultConfiguration.JUNIT_PLATFORM_LAUNCHER_RECOMMENDED_VERSION);

    public static final Dependency JUNIT_DEPENDENCY_TO_DETECT =
        DependencyType.JUNIT.makeDependency(DefaultConfiguration.JUNIT_RECOMMENDED_VERSION);

    /**
     * Same object as the detection constant, so JUnit 4 is detected and recommended at one
     * version.
     */
    public static final Dependency JUNIT_RECOMMENDED_DEPENDENCY =
        JUNIT_DEPENDENCY_TO_DETECT;

    public static final Dependency TESTNG_DEPENDENCY_TO_DETECT =
        DependencyType.TESTNG.makeDependency(DefaultConfiguration.TESTNG_RECOMMENDED_VERSION);

    /**
     * Same object as the TestNG detection constant.
     */
    public static final Dependency TESTNG_RECOMMENDED_DEPENDENCY =
        TESTNG_DEPENDENCY_TO_DETECT;

    /**
     * Same artifact type as the recommended TestNG dependency, but pinned to the upper version
     * supported on JDK 8.
     */
    public static final Dependency TESTNG_RECOMMENDED_DEPENDENCY_FOR_JDK_8 =
        DependencyType.TESTNG.makeDependency(DefaultConfiguration.TESTNG_SUPPORTED_UPPER_VERSION_FOR_JDK_8);

    /**
     * The default framework is the Jupiter engine; changing this alias changes the framework
     * recommended everywhere it is read.
     */
    public static final Dependency TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY =
        JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;

    public static final Dependency H2_RECOMMENDED_DEPENDENCY =
        DependencyType.H2.makeDependency(DefaultConfiguration.H2_RECOMMENDED_VERSION);

    public static final Dependency HSQLDB_RECOMMENDED_DEPENDENCY =
        DependencyType.HSQLDB.makeDependency(DefaultConfiguration.HSQLDB_RECOMMENDED_VERSION);

    /**
     * Hamcrest 1 uses the hamcrest-core artifact at the version chosen for JUnit 4.8.2 and below.
     */
    public static final Dependency HAMCREST1_RECOMMENDED_DEPENDENCY =
        DependencyType.HAMCREST_CORE.makeDependency(DefaultConfiguration.HAMCREST_RECOMMENDED_VERSION_FOR_JUNIT4_8_2_AND_BELOW);

    public static final Dependency HAMCREST1_DEPENDENCY_TO_DETECT =
        HAMCREST1_RECOMMENDED_DEPENDENCY;

    public static final Dependency HAMCREST2_RECOMMENDED_DEPENDENCY =
        DependencyType.HAMCREST.makeDependency(DefaultConfiguration.HAMCREST_RECOMMENDED_VERSION_FOR_JUNIT_JUPITER5);

    /**
     * Same artifact type as the Jupiter variant above, but with the version chosen for TestNG.
     */
    public static final Dependency HAMCREST2_RECOMMENDED_DEPENDENCY_FOR_TESTNG =
        DependencyType.HAMCREST.makeDependency(DefaultConfiguration.HAMCREST_RECOMMENDED_VERSION_FOR_TESTNG);

    /**
     * Detection uses the Jupiter variant's version, not the TestNG one.
     */
    public static final Dependency HAMCREST2_DEPENDENCY_TO_DETECT =
        HAMCREST2_RECOMMENDED_DEPENDENCY;

    public static final Dependency HIBERNATE_CORE_RECOMMENDED_DEPENDENCY =
        DependencyType.HIBERNATE_CORE.makeDependency(DefaultConfiguration.HIBERNATE_CORE_RECOMMENDED_VERSION);

    public static final Dependency MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK8 =
        DependencyType.MOCKITO_CORE.makeDependency(DefaultConfiguration.MOCKITO_RECOMMENDED_VERSION_FOR_JDK8);

    /**
     * Shares the Mockito JDK 8 version so core and inline stay aligned.
     */
    public static final Dependency MOCKITO_INLINE_RECOMMENDED_DEPENDENCY_FOR_JDK8 =
        DependencyType.MOCKITO_INLINE.makeDependency(DefaultConfiguration.MOCKITO_RECOMMENDED_VERSION_FOR_JDK8);

    public static final Dependency MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE =
        DependencyType.MOCKITO_CORE.makeDependency(DefaultConfiguration.MOCKITO_RECOMMENDED_VERSION_FOR_JDK11_AND_ABOVE);

    /**
     * A minimum version rather than a recommended one.
     */
    public static final Dependency REACTOR_TEST_MINIMUM_DEPENDENCY =
        DependencyType.REACTOR_TEST.makeDependency(DefaultConfiguration.REACTOR_TEST_MINIMUM_VERSION);

    public static final Dependency SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY =
        DependencyType.SPRING_BOOT_TEST_AUTOCONFIGURE.makeDependency(DefaultConfiguration.SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_VERSION);

    public static final Dependency SUREFIRE_PLUGIN_RECOMMENDED_DEPENDENCY =
        DependencyType.MAVEN_SUREFIRE_PLUGIN.makeDependency(DefaultConfiguration.SUREFIRE_RECOMMENDED_VERSION);
}
