/*
 * Reports a test framework name that was null or could not be matched to a supported setting,
 * keeping the raw string from the "testFramework" key and echoing it in the fallback text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The test framework was null or could not be parsed to a supported framework */
public class TestFrameworkUnknownMessage extends EnvironmentMessage implements NotRefactorable {
  @AllowedString public final String testFramework;

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new TestFrameworkUnknownMessage("SampleFramework"));
  }

  public TestFrameworkUnknownMessage(@JsonProperty("testFramework") String testFramework) {
    super();
    this.testFramework = testFramework;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // String concatenation turns a null name into "Can't parse test framework null".
    return "Can't parse test framework " + testFramework;
  }
}
