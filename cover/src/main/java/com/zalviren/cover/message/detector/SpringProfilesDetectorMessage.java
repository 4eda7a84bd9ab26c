/*
 * Progress message listing the Spring profiles detected. The list is the JSON payload and appears
 * through its toString in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpringProfilesDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> detectedProfiles;

  public SpringProfilesDetectorMessage(
          @JsonProperty("detectedProfiles") List<String> detectedProfiles) {
    // The caller's list is kept by reference rather than copied, so it should not be changed
    // afterwards.
    this.detectedProfiles = detectedProfiles;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // ["profile-1", "my profile"] gives "Detected Spring profile(s): [profile-1, my profile]", and
    // an empty list ends in [].
    return "Detected Spring profile(s): " + detectedProfiles;
  }

  /**
   * Covers a list with entries and an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with profiles", new SpringProfilesDetectorMessage(Arrays.asList("profile-1", "my profile")))
        .addSample(
            "Sample with no profiles", new SpringProfilesDetectorMessage(Collections.emptyList()))
        .build();
  }
}
