/*
 * Wraps a failure to build a Spring context together with the class source that was used. Both
 * constructors set the same state: one takes any Throwable as the cause, and the other first wraps
 * a BaseMessage in a BaseException, so in either case the cause passed to initCause is a
 * Throwable.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A generic wrapper for Spring context failure messages. */
public class SpringContextCreationMessage extends LimitationMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /** Whole class file that was used by the method under test. */
  public final @AllowedString String classContents;

  public SpringContextCreationMessage(
      @JsonProperty("classContents") String classContents, @JsonProperty("cause") Throwable cause) {
    this.classContents = classContents;
    initCause(cause);
  }

  /**
   * Use this form when the failure is only available as a message; the BaseException wrapper lets
   * it sit in the cause chain.
   */
  public SpringContextCreationMessage(String classContents, BaseMessage cause) {
    this.classContents = classContents;
    initCause(new BaseException(cause));
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Only the class source appears in the fallback text; the cause is not included.
    return "Failed to create Spring context using " + classContents;
  }

  /**
   * The sample's cause is an IllegalStateException with a NullPointerException beneath it, so the
   * message carries a two-level cause chain.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new SpringContextCreationMessage(
            "class MyClass {}",
            new IllegalStateException("A bean is missing", new NullPointerException("Got null"))));
  }
}
