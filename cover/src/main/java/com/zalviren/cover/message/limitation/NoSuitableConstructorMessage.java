/*
 * Limitation message for a class that has no constructor usable for instantiation. The fallback
 * text names the class by its simple name.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NoSuitableConstructorMessage extends LimitationMessage
  implements ShouldBeRefactorable {
  public final ClassName className;

  /**
   * The JSON property read here is classUnderTest, while the field it fills is named className.
   */
  @JsonCreator
  public NoSuitableConstructorMessage(@JsonProperty("classUnderTest") ClassName cut) {
    className = cut;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "No suitable constructor to instantiate " + this.className.getSimpleClassName();
  }

  static BaseMessageSamples samples() {
    // Object serves as the sample class.
    return BaseMessageSamples.of(new NoSuitableConstructorMessage(ClassName.ofClass(Object.class)));
  }
}
