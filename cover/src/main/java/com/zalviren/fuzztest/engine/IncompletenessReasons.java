package com.zalviren.fuzztest.engine;

import com.zalviren.cover.message.BaseMessage;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This class summarises the reasons why a particular {@link TestResult} was or was not emitted.
 */
public class IncompletenessReasons {

  public final boolean emitted;

  public final boolean complete;

  public final boolean skipped;

  @Nullable
  public final BaseMessage message;

  private IncompletenessReasons(
      boolean emitted, boolean complete, boolean skipped, @Nullable BaseMessage message) {
    // A message may be attached only to an emitted result. This is not checked when assertions are
    // disabled.
    assert emitted || message == null
        : "Don't use incompleteness reasons for non-emitted tests";
    this.emitted = emitted;
    this.complete = complete;
    this.skipped = skipped;
    this.message = message;
  }

  /**
   * Factory method for {@link #emitted}.
   *
   * @return {@link #emitted} incompleteness reasons.
   */
  public static IncompletenessReasons emittedReasons() {
    return new IncompletenessReasons(true, true, false, null);
  }

  /**
   * Factory method for emitted {@link BaseMessage}.
   *
   * @param message the message
   * @return {@link #emitted} incompleteness reasons with a message
   */
  public static IncompletenessReasons emittedWithMessage(BaseMessage message) {
    return new IncompletenessReasons(true, true, false, message);
  }

  /**
   * Factory method for a complete test that is not emitted.
   *
   * @return incompleteness reasons for a complete, non-emitted test.
   */
  public static IncompletenessReasons incomplete() {
    return new IncompletenessReasons(false, true, false, null);
  }

  /**
   * Factory method for a test that is neither complete nor emitted.
   */
  public static IncompletenessReasons notEmitted() {
    return new IncompletenessReasons(false, false, false, null);
  }

  /**
   * Reasons for a skipped test.
   *
   * @return the reasons this test was skipped
   */
  public static IncompletenessReasons createSkipped() {
    // skipped is set only here, and never together with emitted or complete.
    return new IncompletenessReasons(false, false, true, null);
  }

  /**
   * Requires the exact same class, so an instance of a subclass never equals an instance of this
   * class. Messages are compared with Objects.equals, so two null messages are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IncompletenessReasons that = (IncompletenessReasons) o;
    return emitted == that.emitted
        && complete == that.complete
        && skipped == that.skipped
        && Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent.
    return Objects.hash(emitted, complete, skipped, message);
  }

}
