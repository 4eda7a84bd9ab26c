package com.zalviren.cover.generation;

import com.zalviren.cover.commons.arguments.Argument;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/**
 * Every callback is a no-op by default, so implementers override only the events they need.
 */
public interface MessageListener {
  default void onStarted(Argument<?> resultKey, Optional<String> requestId) {}

  default void onCancelled(
      Argument<?> resultKey, Optional<String> requestId, BaseMessage message) {}

  default void onFailed(Argument<?> resultKey, Optional<String> requestId, BaseMessage message) {}

  default void onDone(boolean resultKey, boolean requestId) {}
}
