package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

/** An error handler that throws every throwable as a {@link BaseException}. */
public final class WrapThrowableInBaseException {
  private WrapThrowableInBaseException() {}

  /** A {@link BaseException} is thrown as it is; any other throwable becomes its cause. */
  public static <T> T run(Throwable throwable, T fallback) {
    if (throwable instanceof BaseException) {
      throw (BaseException) throwable;
    }
    throw new BaseException(new UnexpectedMessage(String.valueOf(throwable), throwable));
  }
}
