package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;

import org.mockito.Mockito;

/**
 * Creates Mockito mocks of a bean type, with the Mockito linked against this class: one mock for
 * a singleton bean, else a new mock on each call.
 */
public class MockitoBeanCreator implements MockBeanCreator {
  private final Class<?> type;
  private final boolean singleton;
  private Object singletonMock;

  public MockitoBeanCreator(Class<?> type, boolean singleton) {
    this.type = type;
    this.singleton = singleton;
  }

  @Override
  public synchronized Object create() {
    if (!singleton) {
      return Mockito.mock(type);
    }
    if (singletonMock == null) {
      singletonMock = Mockito.mock(type);
    }
    return singletonMock;
  }

  @Override
  public boolean isSingleton() {
    return singleton;
  }
}
