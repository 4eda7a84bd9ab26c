/*
 * Identifies a loop for which no input leading out of it was found, by class name, method name and
 * source line, each mapped from a JSON key of the same name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Diffblue Cover could not pick an input that got out of an unbounded loop in a method. */
public class UnboundedLoopMessage extends LimitationMessage implements NotRefactorable {

  @AllowedString public final String className;
  @AllowedString public final String methodName;
  /**
   * Source line of the loop, formatted with %d.
   */
  public final int lineNumber;

  @JsonCreator
  public UnboundedLoopMessage(
      @JsonProperty("className") String className,
      @JsonProperty("methodName") String methodName,
      @JsonProperty("lineNumber") int lineNumber) {
    this.className = className;
    this.methodName = methodName;
    this.lineNumber = lineNumber;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The fields are joined as class#method:line, so the sample gives "...unbounded loop at
    // ClassName#methodName:142".
    return String.format(
        "Cover could not find a test that gets out of the potentially unbounded loop at %s#%s:%d",
        className, methodName, lineNumber);
  }

  /**
   * A single sample sets all three fields.
   */
  static BaseMessageSamples samples() throws NoSuchMethodException {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with method and cause with message",
            new UnboundedLoopMessage("ClassName", "methodName", 142))
        .build();
  }
}
