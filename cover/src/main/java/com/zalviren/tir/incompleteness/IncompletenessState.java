package com.zalviren.tir.incompleteness;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/** What becomes of the reason why the tests of a fallback are incomplete. */
public abstract class IncompletenessState {

  /** The reason the tests carry on; empty if it is dropped. */
  public abstract Optional<BaseMessage> getReason();
}
