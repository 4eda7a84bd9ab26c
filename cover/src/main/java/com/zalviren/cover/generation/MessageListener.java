/*
 * Default no-op callbacks for work keyed by a Fact with an optional request id: start,
 * cancellation or failure with a message, and completion reported through two booleans.
 */
package com.zalviren.cover.generation;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

public interface MessageListener {
  default void onStarted(Fact<?> resultKey, Optional<String> requestId) {}

  default void onCancelled(
      Fact<?> resultKey, Optional<String> requestId, BaseMessage message) {}

  default void onFailed(Fact<?> resultKey, Optional<String> requestId, BaseMessage message) {}

  default void onDone(boolean resultKey, boolean requestId) {}
}
