package com.zalviren.cover.runner;

import com.zalviren.cover.commons.io.CloseFailureHandler;
import com.zalviren.cover.commons.util.CompositeReleaser;
import com.zalviren.cover.instrument.classloading.CoverageClassLoader;
import com.zalviren.cover.instrument.classloading.FactoryProvider;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Base class for test runners.
 */
public abstract class TestRunner {
  protected final FactoryProvider factories;
  @Nullable
  private CoverageClassLoader coverageLoader;

  protected TestRunner(ClassLoader classLoader) {
    this.factories = FactoryProvider.forClassLoader(classLoader);
    // Coverage is only possible with a CoverageClassLoader. Otherwise newScope never opens a
    // session.
    if (classLoader instanceof CoverageClassLoader) {
      coverageLoader = (CoverageClassLoader) classLoader;
    } else {
      coverageLoader = null;
    }
  }

  /**
   * Runs a test.
   *
   * @param testClass  where to look for tests in
   * @param methodName which method is being tested
   * @return failures encountered else zero sized
   */
  public abstract List<Throwable> runTests(Class<?> testClass,
                                           @Nullable String methodName,
                                           @Nullable Consumer<CoverageCollector> onCoverage);

  /**
   * A scope is always returned. A coverage session is registered only when both the coverage
   * loader and the callback are present, and it reports when the scope closes.
   */
  protected final CompositeReleaser newScope(@Nullable Consumer onCoverage) {
    CompositeReleaser scope = new CompositeReleaser(new CloseFailureHandler());
    if (coverageLoader != null && onCoverage != null) {
      scope.register(CoverageCollector.open(coverageLoader, onCoverage));
    }
    return scope;
  }

  /**
   * Does test runner want to ignore test method.
   *
   * @param testClass  class of test object
   * @return true to cancel running the test
   */
  public abstract boolean isDisabled2(Class<?> testClass);
}
