/*
 * A limitation message with no fields; samples() returns its single default instance, since there
 * is no state to vary.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;

public class MethodNotInIncompleteTraceMessage extends LimitationMessage implements NotRefactorable {

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new MethodNotInIncompleteTraceMessage());
  }
}
