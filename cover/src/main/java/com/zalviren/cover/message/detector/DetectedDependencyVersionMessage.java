/*
 * Progress message reporting a detected dependency with its exact version, rendered into the
 * fallback text through the dependency's own string form.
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

public class DetectedDependencyVersionMessage extends ProgressInfoMessage
    implements NotRefactorable {

  // Dependency and exact version detected
  public final Dependency dependency;

  /**
   * With one named parameter, the explicit creator makes Jackson expect an object holding a
   * dependency field, not treat the whole JSON value as the Dependency.
   */
  @JsonCreator
  public DetectedDependencyVersionMessage(@JsonProperty("dependency") Dependency dependency) {
    this.dependency = dependency;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Detected " + dependency;
  }

  static BaseMessageSamples samples() {
    // The sample builds version 1.0.0 for FAKE_EXAMPLE_DEPENDENCY via makeDependency.
    return BaseMessageSamples.of(
        new DetectedDependencyVersionMessage(
            DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.0.0"))));
  }
}
