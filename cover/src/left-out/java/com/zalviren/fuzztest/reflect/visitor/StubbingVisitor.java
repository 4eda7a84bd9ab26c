package com.zalviren.fuzztest.reflect.visitor;

import com.zalviren.fuzztest.core.FuzzTestException;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;

/**
 * Represents the class that is used to visit various actions in order to return a stub to construct strategy to mock an object
 */
public final class StubbingVisitor implements ActionVisitor {

  private final IOngoingStubbing stubbing;

  public StubbingVisitor(final IOngoingStubbing stubbing) {
    this.stubbing = stubbing;
  }

  @Override
  public final Object visitThrow(final ThrowAction action) {
    // The exception is cast to Throwable, so a ThrowAction reaching this visitor must carry a live
    // exception object rather than a TIR expression.
    return stubbing.thenThrow((Throwable) action.exception);
  }

  @Override
  public final Object visitReturn(final ReturnAction action) {
    return stubbing.thenReturn(action.value);
  }

  @Override
  public final Object visitDoNothing(final DoNothingAction action) {
    // Do-nothing and call-real-method actions produce no stub; both always fail with
    // FuzzTestException.
    throw new FuzzTestException("Reflective visitor: mocking a method to do nothing is not supported yet");
  }

  @Override
  public final Object visitCallRealMethod(final CallRealMethodAction action) {
    throw new FuzzTestException("Reflective visitor: mocking a method to call the real method is not supported yet");
  }
}
