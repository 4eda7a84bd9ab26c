/*
 * Reports a detected JUnit Vintage dependency judged incompatible, and also serves as a
 * HealthCheckValue whose check value is that dependency's version. The fallback text and the check
 * value are both derived from the single detectedVintage field.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JunitIncompatibleWithVintageEngineMessage extends EnvironmentMessage
    implements HealthCheckValue, ShouldBeRefactorable {

  public final Dependency detectedVintage;

  @JsonCreator
  public JunitIncompatibleWithVintageEngineMessage(
      @JsonProperty("detectedVintage") Dependency detectedVintage) {
    this.detectedVintage = detectedVintage;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "detectedVintage=" + detectedVintage;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new JunitIncompatibleWithVintageEngineMessage(
            CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY));
  }

  @Override
  @JsonIgnore
  public String getCheckValue() {
    // Returns the version of detectedVintage as text through toString; detectedVintage must be
    // non-null here.
    return detectedVintage.getVersion().toString();
  }
}
