/*
 * Chained stubbing in which each step returns the stubbing itself; a step can set values to
 * return, throwables or throwable types to throw, a call to the real method, or an answer. getMock
 * hands back the stubbed object under a caller-chosen type.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

public interface IOngoingStubbing<T> {
  IOngoingStubbing<T> thenReturn(T value);

  IOngoingStubbing<T> thenReturn(T value, T... values);

  IOngoingStubbing<T> thenThrow(Throwable... throwables);

  IOngoingStubbing<T> thenThrow(
      Class<? extends Throwable> throwableType);

  IOngoingStubbing<T> thenThrow(
      Class<? extends Throwable> throwableType,
      Class<? extends Throwable>... otherThrowableTypes);

  IOngoingStubbing<T> thenCallRealMethod();

  IOngoingStubbing<T> thenAnswer(IAnswer<?> answer);

  IOngoingStubbing<T> then(IAnswer<?> answer);

  <M> M getMock();
}
