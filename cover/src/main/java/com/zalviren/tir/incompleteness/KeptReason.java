package com.zalviren.tir.incompleteness;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/** The reason is kept. */
public class KeptReason extends IncompletenessState {

  private final BaseMessage reason;

  public KeptReason(final BaseMessage reason) {
    this.reason = reason;
  }

  @Override
  public Optional<BaseMessage> getReason() {
    return Optional.of(reason);
  }
}
