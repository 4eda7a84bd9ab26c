package com.zalviren.tir.environment.creation;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.tir.DiAttribute;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.environment.EnvironmentFactory;
import com.zalviren.tir.injection.DependencyInjectionContext;
import com.zalviren.tir.injection.EmptyInjectionContext;
import com.zalviren.tir.model.subject.types.TestSubject;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Where a test runs: the dependency injection context each run gets, whether the context is to
 * be made anew before and after the test, and the classes whose coverage is recorded.
 */
public final class ExecutionEnvironment {

  private final boolean dirtyOnEntry;
  private final boolean dirtyOnExit;
  @Nullable private final Object configuration;
  private final RecordingFilter filter;
  private final EnvironmentFactory factory;

  private ExecutionEnvironment(final boolean dirtyOnEntry, final boolean dirtyOnExit,
      @Nullable final Object configuration, final RecordingFilter filter,
      final EnvironmentFactory factory) {
    this.dirtyOnEntry = dirtyOnEntry;
    this.dirtyOnExit = dirtyOnExit;
    this.configuration = configuration;
    this.filter = Objects.requireNonNull(filter, "filter");
    this.factory = Objects.requireNonNull(factory, "factory");
  }

  /**
   * The environment of a framework's contexts.
   *
   * @param dirtyOnEntry whether the context is made anew before the test
   * @param dirtyOnExit whether the context is made anew after the test
   */
  public static ExecutionEnvironment create(final boolean dirtyOnEntry, final boolean dirtyOnExit,
      @Nullable final Object configuration, final RecordingFilter filter,
      final EnvironmentFactory factory) {
    return new ExecutionEnvironment(dirtyOnEntry, dirtyOnExit, configuration, filter, factory);
  }

  /**
   * The environment of tests of a class without dependency injection: coverage is recorded for
   * the class and the classes nested in it.
   */
  public static ExecutionEnvironment forClass(final Class<?> type) {
    final String nested = type.getName() + "$";
    return new ExecutionEnvironment(false, false, null,
        cls -> cls.equals(type) || cls.getName().startsWith(nested), EmptyInjectionContext::new);
  }

  /** The context of one run of a test. */
  public DependencyInjectionContext createContext() {
    return factory.create();
  }

  public boolean isDirtyOnEntry() {
    return dirtyOnEntry;
  }

  public boolean isDirtyOnExit() {
    return dirtyOnExit;
  }

  @Nullable
  public Object getConfiguration() {
    return configuration;
  }

  public RecordingFilter getFilter() {
    return filter;
  }

  /** Builds the environment of tests that no dependency injection framework supports. */
  public static final class Builder {

    private boolean dirtyOnEntry;
    private boolean dirtyOnExit;

    public Builder flagOnce(final boolean dirty) {
      this.dirtyOnEntry = dirty;
      return this;
    }

    public Builder flagTwice(final boolean dirty) {
      this.dirtyOnExit = dirty;
      return this;
    }

    /** The environment of the tests: without objects made by dependency injection. */
    public ExecutionEnvironment build(final TestModel testModel, final List<DiAttribute> attributes,
        final TestSubject subject, final RecordingFilter filter) {
      return new ExecutionEnvironment(dirtyOnEntry, dirtyOnExit, null, filter,
          EmptyInjectionContext::new);
    }
  }
}
