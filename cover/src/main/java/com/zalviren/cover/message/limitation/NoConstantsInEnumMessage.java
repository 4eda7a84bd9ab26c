/*
 * Limitation message for an enum type that has no constants. The fallback text shows only the
 * enum's simple class name, not its package.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** For use when an enum has no constants defined. */
public class NoConstantsInEnumMessage extends LimitationMessage implements NotRefactorable {
  public final ClassName enumClass;

  @JsonCreator
  public NoConstantsInEnumMessage(@JsonProperty("enumClass") ClassName enumClass) {
    this.enumClass = enumClass;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Enum has no constants defined " + this.enumClass.getSimpleClassName();
  }

  static BaseMessageSamples samples() {
    // The sample builds its ClassName from this message class itself, which is enough to exercise
    // the rendering.
    return BaseMessageSamples.of(new NoConstantsInEnumMessage(ClassName.ofClass(NoConstantsInEnumMessage.class)));
  }
}
