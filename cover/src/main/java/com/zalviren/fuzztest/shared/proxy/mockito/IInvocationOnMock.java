/*
 * Describes one invocation through its target mock, reflective method and argument array, and
 * offers typed access to arguments by index and a call to the real method.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

import java.lang.reflect.Method;

public interface IInvocationOnMock {
  Object getMock();

  Method getMethod();

  Object[] getArguments();

  <T> T getArgument(int index);

  <T> T getArgument(int index, Class<T> type);

  Object callRealMethod();
}
