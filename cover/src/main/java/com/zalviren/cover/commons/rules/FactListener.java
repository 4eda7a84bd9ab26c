package com.zalviren.cover.commons.rules;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

public interface FactListener {
  /**
   * No-op by default, so implementers override only when they react to changes.
   */
  default void onFactChanged(Fact<?> fact, Optional<BaseMessage> message) {
    //By Default we don't consume or emit.
  }
}
