/*
 * Licensing message that lists the features a run used which the current license does not cover.
 * The fallback text is constant and leaves the feature names out.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnlicensedFeaturesUsedMessage extends LicenseMessage
  implements NotRefactorable {

  /**
   * The caller's list is stored as given. An empty list is allowed, as the second sample shows,
   * and the fallback message does not change with the list's contents.
   */
  public final List<String> featureNames;

  public UnlicensedFeaturesUsedMessage(
    @JsonProperty("featureNames") List<String> featureNames) {
    this.featureNames = featureNames;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Features not available with this license";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
      .addSample("Sample with two features",
        new UnlicensedFeaturesUsedMessage(Arrays.asList("Replay", "Batch Mode")))
      .addSample("Sample with no features",
        new UnlicensedFeaturesUsedMessage(Collections.emptyList()))
      .build();
  }
}
