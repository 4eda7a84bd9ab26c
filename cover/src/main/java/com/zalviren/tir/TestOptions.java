package com.zalviren.tir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * How a test is written: whether its setup and context are written with it, and the resolvers of
 * the dependencies of the object under test.
 */
public final class TestOptions {

  private final boolean includeSetup;
  private final boolean includeContext;
  private final List<TypeResolver> resolvers;

  public TestOptions() {
    this(true, true, Collections.emptyList());
  }

  private TestOptions(final boolean includeSetup, final boolean includeContext,
      final List<? extends TypeResolver> resolvers) {
    this.includeSetup = includeSetup;
    this.includeContext = includeContext;
    this.resolvers = Collections.unmodifiableList(new ArrayList<>(resolvers));
  }

  public boolean includesSetup() {
    return includeSetup;
  }

  public boolean includesContext() {
    return includeContext;
  }

  public List<TypeResolver> getResolvers() {
    return resolvers;
  }

  /** These options with the changes the builder is given. */
  public TestOptions with(final Consumer<Builder> changes) {
    final Builder builder = new Builder(this);
    changes.accept(builder);
    return new TestOptions(builder.includeSetup, builder.includeContext, builder.resolvers);
  }

  /** Changes to options. */
  public static final class Builder {

    private boolean includeSetup;
    private boolean includeContext;
    private List<? extends TypeResolver> resolvers;

    Builder(final TestOptions from) {
      includeSetup = from.includeSetup;
      includeContext = from.includeContext;
      resolvers = from.resolvers;
    }

    public Builder includeSetup(final boolean include) {
      includeSetup = include;
      return this;
    }

    public Builder includeContext(final boolean include) {
      includeContext = include;
      return this;
    }

    public Builder resolvers(final List<? extends TypeResolver> newResolvers) {
      resolvers = newResolvers;
      return this;
    }
  }
}
