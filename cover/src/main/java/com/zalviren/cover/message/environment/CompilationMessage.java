/*
 * Signals that the project failed to compile, which stops test writing. It carries no data and
 * offers no refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Project failed to compile, so no tests can be written.
 */
public class CompilationMessage extends EnvironmentMessage implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Diffblue Cover cannot write tests because your project failed to compile.";
  }

  /**
   * One stateless instance covers every form this message can take.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new CompilationMessage());
  }
}
