/*
 * Progress message naming the prefixes excluded from consideration as observer methods. The prefix
 * list is the serialized payload and is shown in the fallback text through List toString.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ObserverExcludesDetailDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> excludedPrefixes;

  public ObserverExcludesDetailDetectorMessage(
      @JsonProperty("excludedPrefixes") List<String> excludedPrefixes) {
    // Stored by reference without copying, so the caller should not change the list after
    // constructing the message.
    this.excludedPrefixes = excludedPrefixes;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // ["foo", "bar"] becomes "Excluding the following as potential observer methods: [foo, bar]",
    // and an empty list ends in [].
    return "Excluding the following as potential observer methods: " + excludedPrefixes;
  }

  /**
   * Covers a list with entries and an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with prefixes",
            new ObserverExcludesDetailDetectorMessage(Arrays.asList("foo", "bar")))
        .addSample(
            "Sample with no prefixes",
            new ObserverExcludesDetailDetectorMessage(Collections.emptyList()))
        .build();
  }
}
