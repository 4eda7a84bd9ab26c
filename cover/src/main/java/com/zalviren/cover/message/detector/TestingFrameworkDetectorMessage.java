/*
 * Progress message reporting a detected test framework dependency and whether it was selected.
 * Both values are JSON data, but the fallback text shows only the framework.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

public class TestingFrameworkDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final boolean selected;
  public final Dependency framework;

  /**
   * JsonCreator marks this constructor for Jackson to use when rebuilding the message from its
   * selected and framework properties.
   */
  @JsonCreator
  public TestingFrameworkDetectorMessage(
      @JsonProperty("selected") boolean selected,
      @JsonProperty("framework") Dependency framework) {
    this.selected = selected;
    this.framework = framework;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Relies on the Dependency's toString. The selected flag does not change this text.
    return "Detected test framework: " + framework;
  }

  /**
   * Both samples build the same dependency from the example type and version 1.2.3, parsed in
   * loose semver mode. They differ only in the selected flag.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with selected",
            new TestingFrameworkDetectorMessage(
                true,
                DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(
                    new Semver("1.2.3", Semver.SemverType.LOOSE))))
        .addSample(
            "Sample with not selected",
            new TestingFrameworkDetectorMessage(
                false,
                DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(
                    new Semver("1.2.3", Semver.SemverType.LOOSE))))
        .build();
  }
}
