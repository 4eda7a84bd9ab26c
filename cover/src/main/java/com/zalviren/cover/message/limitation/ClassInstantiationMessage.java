/*
 * Limitation message naming a class that could not be instantiated. Its fallback text is built
 * from the ClassName's string form.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClassInstantiationMessage extends LimitationMessage
  implements ShouldBeRefactorableRequiresRefinement {
  public final ClassName className;

  /**
   * Jackson uses this constructor to rebuild the message, binding the className property.
   */
  @JsonCreator
  public ClassInstantiationMessage(@JsonProperty("className") ClassName className) {
    this.className = className;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Could not construct an instance of " + this.className;
  }

  /**
   * Example instance for class Foo in package foo.pkg.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
      new ClassInstantiationMessage(new ClassName("foo.pkg", "Foo")));
  }
}
