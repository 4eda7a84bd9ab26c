/*
 * Chained setup that records an outcome: something to throw, return or answer, a call to the real
 * method, or nothing. The when method takes an object and returns a value of the same type.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

public interface IStubber {
  IStubber doThrow(Throwable... toBeThrown);

  IStubber doThrow(Class<? extends Throwable> toBeThrown);

  IStubber doCallRealMethod();

  IStubber doAnswer(IAnswer<?> answer);

  IStubber doNothing();

  IStubber doReturn(Object toBeReturned);

  IStubber doReturn(Object toBeReturned, Object... nextToBeReturned);

  <T> T when(T methodCall);
}
