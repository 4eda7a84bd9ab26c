package com.zalviren.cover.spring.context;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.spring.SpringContextCreator;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.steps.model.Step;

import java.util.List;

/** Creates the Spring application context that a test of a class runs in. */
public final class TestContextFactory {

  private TestContextFactory() {
  }

  /**
   * The context of a test of the named class, made by the Spring proxy in the class loader for a
   * test class in the class's package that targets the class. The test's set-up steps (the classes
   * it mocks) run in the test itself and add nothing to the context. A property value that the
   * context can't resolve throws a
   * {@link com.zalviren.fuzztest.shared.proxy.PropertyResolveException}.
   */
  public static ApplicationContext createContext(
      SpringProxy proxy, List<Step> setup, String className, ClassLoader classLoader) {
    final ClassName target = ClassName.of(className);
    final TestModel test = new TestModel();
    test.setTarget(target);
    return SpringContextCreator.createContext(proxy, test, target.getPackageName(), classLoader);
  }
}
