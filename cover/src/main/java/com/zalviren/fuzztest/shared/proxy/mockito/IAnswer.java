/*
 * Callback that computes a value of type T from a mock invocation.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

public interface IAnswer<T> {
  T answer(IInvocationOnMock invocation);
}
