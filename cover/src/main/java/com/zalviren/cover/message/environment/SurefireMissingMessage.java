/*
 * Reports that the surefire plugin was not found, carrying the expected plugin as a Dependency
 * that Jackson rebuilds from the "plugin" key; the fallback text is fixed and does not mention the
 * plugin.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

/**
 * Build system cannot find surefire plugin on the classpath.
 */
public class SurefireMissingMessage extends EnvironmentMessage implements ShouldBeRefactorable {
  /** The dependency representing the surefire plugin that we expected to find. */
  public final Dependency plugin;

  public SurefireMissingMessage(@JsonProperty("plugin") Dependency plugin) {
    super();
    this.plugin = plugin;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Surefire plugin not present";
  }

  /**
   * Builds a single example whose plugin is the fake example dependency at version 1.0.0, so the
   * sample does not depend on a real plugin entry.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new SurefireMissingMessage(DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.0.0"))));
  }
}
