/*
 * Holds no state of its own; samples() supplies one instance built with the no-argument
 * constructor.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;

public class MethodNotInTraceMessage extends LimitationMessage implements NotRefactorable {

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new MethodNotInTraceMessage());
  }
}
