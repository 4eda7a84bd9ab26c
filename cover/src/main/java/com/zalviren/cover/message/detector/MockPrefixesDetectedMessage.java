/*
 * Progress message listing the detected class-name prefixes for mocking. The list is serialized as
 * data and printed through its toString in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MockPrefixesDetectedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> prefixes;

  public MockPrefixesDetectedMessage(@JsonProperty("prefixes") List<String> prefixes) {
    // Stored by reference without a copy, so the caller must not change the list afterwards.
    this.prefixes = prefixes;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // ["foo", "bar"] renders as "Prefixes for classes to mock detected: [foo, bar]", and an empty
    // list ends in [].
    return "Prefixes for classes to mock detected: " + prefixes;
  }

  /**
   * One sample has entries and one is empty, covering both shapes of the rendered list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with prefixes", new MockPrefixesDetectedMessage(Arrays.asList("foo", "bar")))
        .addSample(
            "Sample with no prefixes",
            new MockPrefixesDetectedMessage(Collections.emptyList()))
        .build();
  }
}
