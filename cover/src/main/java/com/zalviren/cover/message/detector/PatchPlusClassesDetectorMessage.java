/*
 * Progress message listing the classes that are in, or affected by, a patch. The list is the JSON
 * payload and is shown through its toString in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PatchPlusClassesDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> patchPlusClasses;

  public PatchPlusClassesDetectorMessage(
      @JsonProperty("patchPlusClasses") List<String> patchPlusClasses) {
    // The caller's list is kept by reference and not copied, so later changes to it show up here.
    this.patchPlusClasses = patchPlusClasses;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // For ["foo", "bar"] the text reads "Classes in or affected by the patch are: [foo, bar]", and
    // an empty list gives [].
    return "Classes in or affected by the patch are: " + patchPlusClasses;
  }

  /**
   * Samples cover a non-empty list and an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with named classes",
            new PatchPlusClassesDetectorMessage(Arrays.asList("foo", "bar")))
        .addSample(
            "Sample with no named classes",
            new PatchPlusClassesDetectorMessage(Collections.emptyList()))
        .build();
  }
}
