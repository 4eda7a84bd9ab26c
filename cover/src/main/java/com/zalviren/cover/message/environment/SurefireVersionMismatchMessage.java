package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

/**
 * Build system has an incompatible version of the surefire plugin on the classpath.
 */
public class SurefireVersionMismatchMessage extends EnvironmentMessage
    implements ShouldBeRefactorable {

  /** The dependency representing the surefire plugin that we found. */
  public final Dependency plugin;
  /** The version of the surefire plugin that is on the classpath. */
  public final Semver detected;
  /** The dependency representing the test framework. */
  public final Dependency framework;
  /** Indicates whether coverage reports would have been produced. */
  public final boolean produceCoverageReports;

  /**
   * All four values are stored as passed, and none is checked for null or compared against the
   * others.
   */
  public SurefireVersionMismatchMessage(
      @JsonProperty("plugin") Dependency plugin,
      @JsonProperty("detected") Semver detected,
      @JsonProperty("framework") Dependency framework,
      @JsonProperty("produceCoverageReports") boolean produceCoverageReports) {
    super();
    this.plugin = plugin;
    this.detected = detected;
    this.framework = framework;
    this.produceCoverageReports = produceCoverageReports;
  }

  /**
   * The fallback text is fixed and is the same for every field combination, whatever
   * produceCoverageReports holds.
   */
  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Surefire plugin too old";
  }

  /**
   * The two samples differ only in produceCoverageReports. The detected version is parsed as
   * LOOSE, so it need not be a full strict semantic version.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with coverage reports",
            new SurefireVersionMismatchMessage(
                DependencyType.MAVEN_SUREFIRE_PLUGIN.makeDependency(new Semver("1.2.3")),
                new Semver("1.0.0", Semver.SemverType.LOOSE),
                DependencyType.JUNIT.makeDependency(new Semver("2.3.4")), false))
        .addSample("Sample with no coverage reports",
            new SurefireVersionMismatchMessage(
                DependencyType.MAVEN_SUREFIRE_PLUGIN.makeDependency(new Semver("1.2.3")),
                new Semver("1.0.0", Semver.SemverType.LOOSE),
                DependencyType.JUNIT.makeDependency(new Semver("2.3.4")), true))
        .build();
  }
}
