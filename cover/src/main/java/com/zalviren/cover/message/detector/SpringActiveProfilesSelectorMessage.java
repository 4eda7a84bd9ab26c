/*
 * Progress message listing the Spring profiles selected as active. The list is serialized as data
 * and shown through its toString in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpringActiveProfilesSelectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> activeProfiles;

  public SpringActiveProfilesSelectorMessage(
      @JsonProperty("activeProfiles") List<String > activeProfiles) {
    // Stored by reference without a copy, so changes to the caller's list remain visible through
    // this field.
    this.activeProfiles = activeProfiles;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // ["profile-1", "my profile"] renders as "Selected active Spring profile(s): [profile-1, my
    // profile]", and an empty list gives [].
    return "Selected active Spring profile(s): " + activeProfiles;
  }

  /**
   * Samples cover profiles with a space in the name and an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with profiles", new SpringActiveProfilesSelectorMessage(Arrays.asList("profile-1", "my profile")))
        .addSample(
            "Sample with no profiles", new SpringActiveProfilesSelectorMessage(Collections.emptyList()))
        .build();
  }
}
