package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reports that more than one test framework setting applies. The constructor copies any collection
 * it is given into a list, which Jackson fills from the "testFrameworks" key, and the fallback
 * text prints that list.
 */
public class TestFrameworkAmbiguousMessage extends EnvironmentMessage implements NotRefactorable {
  public final List<TestFrameworkSetting> testFrameworks;

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with frameworks",
            new TestFrameworkAmbiguousMessage(
                Arrays.asList(TestFrameworkSetting.JUnit4point7to12, TestFrameworkSetting.JUnitJupiter5)))
        .addSample("Sample with no frameworks",
            new TestFrameworkAmbiguousMessage(Collections.emptyList()))
        .build();
  }

  public TestFrameworkAmbiguousMessage(
      @JsonProperty("testFrameworks") Collection<TestFrameworkSetting> testFramework) {
    super();
    // Collecting into a new list decouples the field from the caller's collection and keeps its
    // iteration order; a null collection throws NullPointerException here.
    this.testFrameworks = testFramework.stream().collect(Collectors.toList());
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // An empty list prints as "Multiple test frameworks available []".
    return "Multiple test frameworks available " + testFrameworks;
  }
}
