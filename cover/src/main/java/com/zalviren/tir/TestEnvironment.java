package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** Where a test runs: the types of the code under test, and whether it runs isolated from them. */
public final class TestEnvironment {

  private final ClassLoaderTypes environment;
  private final boolean isolated;

  public TestEnvironment(final ClassLoaderTypes environment, final boolean isolated) {
    this.environment = environment;
    this.isolated = isolated;
  }

  /** An environment that is not isolated. */
  public static TestEnvironment of(final ClassLoaderTypes environment) {
    return new TestEnvironment(environment, false);
  }

  public ClassLoaderTypes getEnvironment() {
    return environment;
  }

  /** Whether the test runs in its own class loader, apart from the code under test. */
  public boolean isIsolated() {
    return isolated;
  }

  /** Same as {@link #getEnvironment()}: what resolves the types of the test. */
  public ClassLoaderTypes typeResolver() {
    return environment;
  }
}
