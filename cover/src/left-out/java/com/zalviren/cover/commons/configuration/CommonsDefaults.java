/*
 * Holds shared default values: one per-method Timeouts built from three a_2 values, and a set of
 * Dependency constants, each made by calling makeDependency on an f entry with a single a_2
 * argument. Several constants are assigned from other constants rather than built anew, so the
 * detect and recommend variants for JUnit, TestNG and Hamcrest 1 are the same object. The private
 * constructor stops instantiation, leaving only the static fields.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.f;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.utils.a_2;

/**
 * Collection of Default values to be used in other modules.
 */
@SuppressWarnings("MemberName")
public class CommonsDefaults {

  private CommonsDefaults() {}

  /**
   * The three a_2 values are passed by position to the Timeouts constructor, so their order must
   * match its parameter order.
   */
  public static final Timeouts PER_METHOD_TIMEOUTS =
      new Timeouts(
          a_2.bU,
          a_2.bT,
          a_2.bV);

  /** Dependencies that are not test frameworks */
  public static final Dependency DERBY_RECOMMENDED_DEPENDENCY = f.DERBY
      .makeDependency(a_2.G);

  /** junit testing framework dependencies */
  public static final Dependency JUNIT_JUPITER_DEPENDENCY_TO_DETECT = f.JUNIT_JUPITER_API
      .makeDependency(a_2.bQ);
  /**
   * The Jupiter API used for detection, this engine and the vintage engine below all take a_2.bQ,
   * so changing that one value moves all three together.
   */
  public static final Dependency JUNIT_JUPITER_RECOMMENDED_DEPENDENCY = f.JUNIT_JUPITER_ENGINE
      .makeDependency(a_2.bQ);
  public static final Dependency JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY = f.JUNIT_VINTAGE_ENGINE
      .makeDependency(a_2.bQ);

  /**
   * Unlike the three entries above, the launcher is built with its own argument, a_2.aB.
   */
  public static final Dependency JUNIT_PLATFORM_LAUNCHER_RECOMMENDED_DEPENDENCY = f.JUNIT_PLATFORM_LAUNCHER
      .makeDependency(a_2.aB);

  public static final Dependency JUNIT_DEPENDENCY_TO_DETECT = f.JUNIT
      .makeDependency(a_2.bP);
  public static final Dependency JUNIT_RECOMMENDED_DEPENDENCY = JUNIT_DEPENDENCY_TO_DETECT;

  /** testng testing framework dependencies */
  public static final Dependency TESTNG_DEPENDENCY_TO_DETECT = f.TESTNG
      .makeDependency(a_2.bS);
  public static final Dependency TESTNG_RECOMMENDED_DEPENDENCY = TESTNG_DEPENDENCY_TO_DETECT;

  /**
   * Same f.TESTNG entry as above, but built with a_2.bI instead of a_2.bS, giving a separate
   * choice named for JDK 8.
   */
  public static final Dependency TESTNG_RECOMMENDED_DEPENDENCY_FOR_JDK_8 = f.TESTNG
      .makeDependency(a_2.bI);

  /** The default testing framework recommended. */
  public static final Dependency TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY = JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;

  /** dependencies added by default */
  public static final Dependency H2_RECOMMENDED_DEPENDENCY = f.H2
      .makeDependency(a_2.aC);
  public static final Dependency HSQLDB_RECOMMENDED_DEPENDENCY = f.HSQLDB
      .makeDependency(a_2.aE);
  public static final Dependency HAMCREST1_RECOMMENDED_DEPENDENCY = f.HAMCREST_CORE
      .makeDependency(a_2.aa);
  /**
   * Detection for Hamcrest 1 uses the core entry, not f.HAMCREST.
   */
  public static final Dependency HAMCREST1_DEPENDENCY_TO_DETECT = HAMCREST1_RECOMMENDED_DEPENDENCY;
  public static final Dependency HAMCREST_RECOMMENDED_DEPENDENCY = f.HAMCREST
      .makeDependency(a_2.ab);
  /**
   * Same f.HAMCREST entry as the general recommendation, but built with a_2.ac instead of a_2.ab.
   */
  public static final Dependency HAMCREST_RECOMMENDED_DEPENDENCY_FOR_TESTNG = f.HAMCREST
      .makeDependency(a_2.ac);
  public static final Dependency HAMCREST_DEPENDENCY_TO_DETECT = HAMCREST_RECOMMENDED_DEPENDENCY;
  public static final Dependency HIBERNATE_CORE_RECOMMENDED_DEPENDENCY = f.HIBERNATE_CORE
      .makeDependency(a_2.aD);

  /** mockito testing dependencies */
  public static final Dependency MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK8 = f.MOCKITO_CORE
      .makeDependency(a_2.bR);
  /**
   * Core and inline for JDK 8 share a_2.bR, while the variant below uses a_2.aP.
   */
  public static final Dependency MOCKITO_INLINE_RECOMMENDED_DEPENDENCY_FOR_JDK8 = f.MOCKITO_INLINE
      .makeDependency(a_2.bR);
  public static final Dependency MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE = f.MOCKITO_CORE
      .makeDependency(a_2.aP);

  public static final Dependency REACTOR_TEST_MINIMUM_DEPENDENCY = f.REACTOR_TEST
      .makeDependency(a_2.bc);
  public static final Dependency SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY = f.SPRING_BOOT_TEST_AUTOCONFIGURE
      .makeDependency(a_2.bm);

  public static final Dependency SUREFIRE_PLUGIN_RECOMMENDED_DEPENDENCY = f.MAVEN_SUREFIRE_PLUGIN
      .makeDependency(a_2.bF);
}
