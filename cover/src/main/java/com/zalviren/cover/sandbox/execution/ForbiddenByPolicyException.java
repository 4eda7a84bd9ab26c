package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;

/** Thrown into user code that did what the sandbox policy forbids; the cause tells what. */
public final class ForbiddenByPolicyException extends SecurityException {

  public ForbiddenByPolicyException(BaseException cause) {
    super(cause.getMessage(), cause);
  }

  @Override
  public synchronized BaseException getCause() {
    return (BaseException) super.getCause();
  }
}
