package com.zalviren.cover.exception;

import com.zalviren.cover.message.BaseMessage;

import javax.annotation.Nullable;

/**
 * An immutable structure that contains either the return value of the called method/request or the
 * raised {@link BaseException}.
 *
 * @param <ReturnType> the type of the return value.
 */
public class ReturnValueOrBaseException<ReturnType> {
  @Nullable public final ReturnType returnValue;
  @Nullable public final BaseException exception;

  public ReturnValueOrBaseException(final BaseException exception) {
    this.returnValue = null;
    this.exception = exception;
  }

  public ReturnValueOrBaseException(final BaseMessage baseMessage) {
    this.returnValue = null;
    // The message's runtime cause, if any, becomes the new exception's cause.
    this.exception = new BaseException(baseMessage);
  }

  /**
   * A null value leaves both fields null, so test exception, not returnValue, to tell success from
   * failure.
   */
  public ReturnValueOrBaseException(@Nullable final ReturnType returnValue) {
    this.returnValue = returnValue;
    this.exception = null;
  }
}
