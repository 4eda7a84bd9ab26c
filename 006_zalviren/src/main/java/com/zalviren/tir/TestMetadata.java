package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;
import javax.annotation.Nullable;

/** What is known about a generated test besides its steps: its message, whether it is a skeleton. */
public final class TestMetadata {

  @Nullable private BaseMessage message;
  private boolean skeleton;

  public TestMetadata() {
  }

  private TestMetadata(final TestMetadata other) {
    this.message = other.message;
    this.skeleton = other.skeleton;
  }

  /** The message the test was written with, such as why it is incomplete. */
  public Optional<BaseMessage> getMessage() {
    return Optional.ofNullable(message);
  }

  public void setMessage(final Optional<? extends BaseMessage> message) {
    this.message = message.orElse(null);
  }

  /** Whether the test is only a skeleton, to be completed by hand. */
  public boolean isSkeleton() {
    return skeleton;
  }

  public void setSkeleton(final boolean skeleton) {
    this.skeleton = skeleton;
  }

  TestMetadata copy() {
    return new TestMetadata(this);
  }

  @Override
  public String toString() {
    return (skeleton ? "skeleton" : "test") + getMessage().map(m -> " with " + m).orElse("");
  }
}
