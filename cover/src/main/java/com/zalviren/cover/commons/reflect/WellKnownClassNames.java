package com.zalviren.cover.commons.reflect;

/** Names of classes that generated tests use and that the program itself does not load. */
public final class WellKnownClassNames {

  /**
   * The annotation that tags generated test code as kept by the tool; build plug-ins select these
   * tests by it as a JUnit 4 category (see the Gradle plug-in's JaCoCo set-up).
   */
  public static final ClassName MANAGED_BY_DIFFBLUE =
      new ClassName("com.zalviren.cover.annotations", "MaintainedByDiffblue");

  private WellKnownClassNames() {}
}
