package com.zalviren.cover.spring.context;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import javax.annotation.Nullable;

/**
 * The backend of Spring tests: replays them in the class loader that the Spring proxy makes its
 * contexts in, which loads the user's classes through the user's class loader. Without that loader
 * (no Spring proxy was loaded) a test is replayed in its own environment.
 */
public class TestCaseBuilder extends BackendProvider {

  @Nullable private final ClassLoader classLoader;

  public TestCaseBuilder(
      SpringProxy proxy, @Nullable ClassLoader classLoader, MessageFormatter messageFormatter) {
    this.classLoader = classLoader;
  }

  @Override
  public TestEnvironment environmentFor(TestCase test) {
    return classLoader == null
        ? super.environmentFor(test)
        : new TestEnvironment(
            new ClassLoaderTypes(classLoader), test.getEnvironment().isIsolated());
  }
}
