/*
 * Limitation message for a class that could not be loaded. It holds an optional class name and an
 * optional cause, and its fallback text uses the most specific label available.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class ClassLoadingMessage extends LimitationMessage implements NotRefactorable {

  @Nullable public final ClassName className;

  @JsonCreator
  public ClassLoadingMessage(
    @JsonProperty("className") @Nullable ClassName className,
    @JsonProperty("cause") @Nullable Throwable cause) {
    this.className = className;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Preference order is the class name, then the cause's message, then "unknown". For example, a
    // null name with a cause message "x.Y" gives "Unable to load class x.Y", and with neither the
    // result is "Unable to load class unknown".
    String classNameString = "unknown";
    if (className != null) {
      classNameString = className.toString();
    } else if (getCauseMessage() != null) {
      classNameString = getCauseMessage();
    }

    return "Unable to load class " + classNameString;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
      .addSample(
        "Sample with class name and cause",
        new ClassLoadingMessage(new ClassName("com.example", "MyClass"), new NullPointerException()))
      .addSample(
        "Sample with no class name or cause",
        new ClassLoadingMessage(null, null))
      .build();
  }
}
