package com.zalviren.tir.incompleteness;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/** The reason is dropped. */
public class DiscardedReason extends IncompletenessState {

  @Override
  public Optional<BaseMessage> getReason() {
    return Optional.empty();
  }
}
