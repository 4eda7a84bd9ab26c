package com.zalviren.fuzztest.shared.proxy.mockito;

/**
 * A static mock; invocations on it are recorded against the class whose static methods it mocks.
 */
public interface IMockedStatic {

  Class<?> getMockedClass();
}
