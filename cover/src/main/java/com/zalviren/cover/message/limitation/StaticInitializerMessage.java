/*
 * Records that a class's static initializer failed, with an optional class name and a cause that
 * is passed on through initCause.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** An explanatory message on why the static initializer failed for a class. */
public class StaticInitializerMessage extends LimitationMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /**
   * Null when the failing class is not known.
   */
  @Nullable public final ClassName className;

  @JsonCreator
  public StaticInitializerMessage(
      @Nullable @JsonProperty("className") ClassName className,
      @JsonProperty("cause") Throwable cause) {
    this.className = className;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // A null name is printed as the text "null"; otherwise the text uses ClassName's toString
    // form.
    return "Static initializer failed for " + className;
  }

  /**
   * The samples cover both a known and a null class name, each with a plain RuntimeException as
   * the cause.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with class name",
            new StaticInitializerMessage(
                ClassName.ofString("com.example.MyClass"), new RuntimeException()))
        .addSample(
            "Sample with no class name",
            new StaticInitializerMessage(null, new RuntimeException()))
        .build();
  }
}
