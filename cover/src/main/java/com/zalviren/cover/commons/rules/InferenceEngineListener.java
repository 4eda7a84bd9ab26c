/*
 * Receives fact summaries from the inference engine; the default ignores them.
 */
package com.zalviren.cover.commons.rules;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

public interface InferenceEngineListener {

  default void onSummaryProgress(Fact<?> fact, Optional<BaseMessage> value) {};
}
