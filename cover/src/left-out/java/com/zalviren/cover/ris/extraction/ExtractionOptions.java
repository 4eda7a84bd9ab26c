/*
 * Holds the settings that steer one extraction run; they are filled in through a Builder and
 * frozen by build(). The builder starts from defaults: no Spring mode, mocking off, no profiles,
 * at most 5 tests, default stages included, sandbox and verbose off, no ignored types and a
 * 5-second timeout. The built object keeps the builder's list and collection references rather
 * than copies.
 */
package com.zalviren.cover.ris.extraction;

import com.zalviren.cover.commons.configuration.Configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The options that will be passed to the extraction process that will
 * drive its behaviour. This is built using {@link Builder}.
 */
public final class ExtractionOptions {
  public final Configuration configuration;
  public final SpringMode springMode;
  public final boolean mockingEnabled;
  public final List<String> springProfiles;
  /**
   * TestPrinter turns at most this many recorded target invocations into tests, taking the first
   * ones.
   */
  public final int maxTests;
  /**
   * When false, TestPrinter leaves out the assertion generation stage.
   */
  public final boolean includeDefaults;
  public final boolean useSandbox;
  public final boolean verbose;
  public final Collection<String> ignoredTypes;
  public final Duration timeout;

  private ExtractionOptions(final Builder builder) {
    this.configuration = builder.configuration;
    this.springMode = builder.springMode;
    this.mockingEnabled = builder.mockingEnabled;
    this.springProfiles = builder.springProfiles;
    this.maxTests = builder.maxTests;
    this.includeDefaults = builder.includeDefaults;
    this.useSandbox = builder.useSandbox;
    this.verbose = builder.verbose;
    this.ignoredTypes = builder.ignoredTypes;
    this.timeout = builder.timeout;
  }

  public static Builder builder(final Configuration configuration) {
    return new Builder(configuration);
  }

  public static final class Builder {
    private final Configuration configuration;
    private SpringMode springMode = SpringMode.NONE;
    private boolean mockingEnabled = false;
    private List<String> springProfiles = new ArrayList<>();
    private int maxTests = 5;
    private boolean includeDefaults = true;
    private boolean useSandbox = false;
    private boolean verbose = false;
    private Collection<String> ignoredTypes = new ArrayList<>();
    private Duration timeout = Duration.ofSeconds(5);

    private Builder(Configuration configuration) {
      this.configuration = configuration;
    }

    public final Builder setSpringMode(final SpringMode mode) {
      // Mode and profiles check each other only by assert. With assertions on, setting non-empty
      // profiles needs a Spring mode set first, and switching back to NONE after that fails.
      assert mode != SpringMode.NONE || springProfiles.isEmpty()
          : "You cannot request non-Spring tests and at the same time provide Spring profiles";
      this.springMode = mode;
      return this;
    }

    public final Builder setMockingEnabled(boolean enabled) {
      this.mockingEnabled = enabled;
      return this;
    }

    public final Builder setSpringProfiles(final List<String> profiles) {
      // A null list throws NullPointerException here.
      Objects.requireNonNull(profiles);
      assert springMode != SpringMode.NONE || profiles.isEmpty()
          : "You cannot request non-Spring tests and at the same time provide Spring profiles";
      this.springProfiles = profiles;
      return this;
    }

    public final Builder disableDefaults(boolean disabled) {
      // Inverted flag: disableDefaults(true) stores includeDefaults as false.
      this.includeDefaults = !disabled;
      return this;
    }

    public final Builder setIgnoredTypes(Collection<String> ignoredTypes) {
      Objects.requireNonNull(ignoredTypes);
      this.ignoredTypes = ignoredTypes;
      return this;
    }

    public final Builder setTimeout(Duration timeout) {
      Objects.requireNonNull(timeout);
      // The timeout is passed on to TimeBoundedUnifier in TestPrinter.
      this.timeout = timeout;
      return this;
    }

    public final ExtractionOptions build() {
      return new ExtractionOptions(this);
    }
  }
}
