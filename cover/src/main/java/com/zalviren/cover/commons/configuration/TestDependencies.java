/*
 * Builds, once at class initialization, a fixed set of test-library dependency descriptors by
 * pairing each DependencyType constant with a version constant from CoverConfiguration through
 * makeDependency. The public final fields expose these descriptors; since they are assigned only
 * in the static block, each must be set exactly once there or the class will not compile. Reading
 * any static field runs the whole block, so every version constant it uses is read at that moment.
 */
package com.zalviren.cover.commons.configuration;

import static com.zalviren.cover.commons.dependency.DependencyType.DERBY;
import static com.zalviren.cover.commons.dependency.DependencyType.H2;
import static com.zalviren.cover.commons.dependency.DependencyType.HAMCREST;
import static com.zalviren.cover.commons.dependency.DependencyType.HAMCREST_CORE;
import static com.zalviren.cover.commons.dependency.DependencyType.HIBERNATE_CORE;
import static com.zalviren.cover.commons.dependency.DependencyType.HSQLDB;
import static com.zalviren.cover.commons.dependency.DependencyType.JUNIT;
import static com.zalviren.cover.commons.dependency.DependencyType.JUNIT_JUPITER_API;
import static com.zalviren.cover.commons.dependency.DependencyType.JUNIT_JUPITER_ENGINE;
import static com.zalviren.cover.commons.dependency.DependencyType.JUNIT_PLATFORM_LAUNCHER;
import static com.zalviren.cover.commons.dependency.DependencyType.JUNIT_VINTAGE_ENGINE;
import static com.zalviren.cover.commons.dependency.DependencyType.MAVEN_SUREFIRE_PLUGIN;
import static com.zalviren.cover.commons.dependency.DependencyType.MOCKITO_CORE;
import static com.zalviren.cover.commons.dependency.DependencyType.MOCKITO_INLINE;
import static com.zalviren.cover.commons.dependency.DependencyType.REACTOR_TEST;
import static com.zalviren.cover.commons.dependency.DependencyType.SPRING_BOOT_TEST_AUTOCONFIGURE;
import static com.zalviren.cover.commons.dependency.DependencyType.TESTNG;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.utils.CoverConfiguration;

public final class TestDependencies {
    /**
     * Initialized before the static block below, following textual order, from three
     * CoverConfiguration timeout constants passed in the order Timeouts takes them; it does not
     * depend on any dependency field.
     */
    public static final Timeouts timeouts =
        new Timeouts(CoverConfiguration.timeout20Seconds, CoverConfiguration.timeout60Seconds, CoverConfiguration.timeout4Minutes);

    /**
     * An assortment of dependencies.
     */
    public static final Dependency derbyDependency;
    public static final Dependency jupiterApiDependency;
    public static final Dependency jupiterEngineDependency;
    public static final Dependency vintageEngineDependency;
    public static final Dependency platformLauncherDependency;
    private static Dependency junitDependency;
    private static Dependency testngDependency;
    public static final Dependency h2Dependency;
    public static final Dependency hsqldbDependency;
    private static Dependency hamcrestCoreDependency;
    private static Dependency hamcrestDependency;
    public static final Dependency hibernateDependency;
    public static final Dependency mockitoCoreDependency;
    public static final Dependency mockitoCoreOtherDependency;
    public static final Dependency springBootTestAutoconfigureDependency;

    static {
        // Derby uses its recommended-version constant; like every assignment here, it runs in
        // source order inside this single block.
        derbyDependency = DERBY.makeDependency(CoverConfiguration.derbyRecommendedVersion);
        // The Jupiter API, Jupiter engine and vintage engine all use junitJupiterCeilingVersion,
        // so they move together when that constant changes; the platform launcher takes its own
        // constant and can differ.
        jupiterApiDependency = JUNIT_JUPITER_API.makeDependency(CoverConfiguration.junitJupiterCeilingVersion);

        jupiterEngineDependency = JUNIT_JUPITER_ENGINE.makeDependency(CoverConfiguration.junitJupiterCeilingVersion);

        //noinspection UnusedVariable
        Dependency jupiterEngineLowerDependency =
            JUNIT_JUPITER_ENGINE.makeDependency(CoverConfiguration.junitJupiter5SuggestedVersion);

        vintageEngineDependency = JUNIT_VINTAGE_ENGINE.makeDependency(CoverConfiguration.junitJupiterCeilingVersion);
        platformLauncherDependency = JUNIT_PLATFORM_LAUNCHER.makeDependency(CoverConfiguration.junitPlatformLauncherRecommendedVersion);

        junitDependency = JUNIT.makeDependency(CoverConfiguration.junit413CeilingVersion);
        testngDependency = TESTNG.makeDependency(CoverConfiguration.testngCeilingVersion);
        //noinspection UnusedVariable
        Dependency testngJdk8Dependency = TESTNG.makeDependency(CoverConfiguration.testngSupportedUpperVersionForJdk8);

        // The H2 and HSQLDB database descriptors each take their own recommended-version constant,
        // independent of the test framework versions above.
        h2Dependency = H2.makeDependency(CoverConfiguration.h2RecommendedVersion);
        hsqldbDependency = HSQLDB.makeDependency(CoverConfiguration.hsqldbRecommendedVersion);

        // The two Hamcrest artifacts get different constants: HAMCREST_CORE uses the one named for
        // JUnit 4 and below, HAMCREST the one named for JUnit Jupiter 5, so updating one leaves
        // the other unchanged.
        hamcrestCoreDependency =
            HAMCREST_CORE.makeDependency(CoverConfiguration.hamcrestRecommendedVersionForJunit4Below);
        hamcrestDependency = HAMCREST.makeDependency(CoverConfiguration.hamcrestRecommendedVersionForJunitJupiter5);

        //noinspection UnusedVariable
        Dependency hamcrestTestngDependency =
            HAMCREST.makeDependency(CoverConfiguration.hamcrestRecommendedVersionForTestng);

        hibernateDependency = HIBERNATE_CORE.makeDependency(CoverConfiguration.hibernateCoreRecommendedVersion);

        // MOCKITO_CORE is paired twice: this field with the constant named as the JDK 8 ceiling,
        // and mockitoCoreOtherDependency with the one named as recommended for JDK 11 and above,
        // so the two fields differ only in version.
        mockitoCoreDependency = MOCKITO_CORE.makeDependency(CoverConfiguration.mockitoCeilingVersionForJdk8);

        //noinspection UnusedVariable
        Dependency mockitoInlineDependency = MOCKITO_INLINE.makeDependency(CoverConfiguration.mockitoCeilingVersionForJdk8);

        mockitoCoreOtherDependency = MOCKITO_CORE.makeDependency(CoverConfiguration.mockitoRecommendedVersionForJdk11AndAbove);

        //noinspection UnusedVariable
        Dependency reactorTestDependency = REACTOR_TEST.makeDependency(CoverConfiguration.reactorTestMinimumVersion);

        // Spring Boot test autoconfigure takes its own recommended-version constant, unrelated to
        // the Mockito or JUnit versions chosen above.
        springBootTestAutoconfigureDependency =
            SPRING_BOOT_TEST_AUTOCONFIGURE.makeDependency(CoverConfiguration.springBootTestAutoconfigureRecommendedVersion);

        //noinspection UnusedVariable
        Dependency surefireDependency =
            MAVEN_SUREFIRE_PLUGIN.makeDependency(CoverConfiguration.surefireRecommendedVersion);
    }
}
