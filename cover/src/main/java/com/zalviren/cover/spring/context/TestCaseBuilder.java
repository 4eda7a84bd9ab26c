package com.zalviren.cover.spring.context;

import com.zalviren.cover.codegen.context.ClassContext;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.List;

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

  /**
   * The scenario a test of the class is replayed in: the Spring class loader's environment (without
   * it, that of the loader of the owner type's class), with no unit of its own and nothing recorded
   * beyond the replay itself.
   */
  public TestScenario build(
      @Nullable TestClassRef testClass,
      List<TypeResolver> arguments,
      TypeModel ownerType,
      ClassContext classContext) {
    return new TestScenario(
        new TestEnvironment(new ClassLoaderTypes(classLoader != null ? classLoader
            : ownerType.runtimeClass().map(Class::getClassLoader).orElse(null)), false),
        null, null);
  }
}
