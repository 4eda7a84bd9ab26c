/*
 * Limitation message recording a class and the target package it cannot be accessed from. Both
 * values go into the fallback text, and the class is marked as a case that should be refactorable.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** For use when a class is not accessible from the target package. */
public class ClassNotAccessibleMessage extends LimitationMessage implements ShouldBeRefactorable {
  public final ClassName className;
  @AllowedString public final String targetPackage;

  @JsonCreator
  public ClassNotAccessibleMessage(
    @JsonProperty("className") ClassName className,
    @JsonProperty("targetPackage") String targetPackage) {
    this.className = className;
    this.targetPackage = targetPackage;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // The class is rendered through its own toString, while the package string is inserted
    // verbatim.
    return "Class " + this.className + " is not accessible from " + targetPackage;
  }

  static BaseMessageSamples samples() {
    // Here the class is given as one dotted string, whereas other samples pass the package and the
    // simple name separately.
    return BaseMessageSamples.of(
      new ClassNotAccessibleMessage(ClassName.ofString("foo.pkg.Foo"), "bla.pkg"));
  }
}
