package com.zalviren.fuzztest.generator;

import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.lite.SpringLiteContext;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Builds the Spring test attribute of a method under test from the generator's Spring settings:
 * the configuration classes and active profiles of the test context.
 */
final class SpringContextBuilder {

  final SpringProxy proxy;
  /** Whether the test runs against the actual beans of the context. */
  boolean useActualBeans;
  List<String> activeProfiles = Collections.emptyList();
  List<String> configurationClasses = Collections.emptyList();
  private List<SpringLiteContext> contextClasses = Collections.emptyList();

  SpringContextBuilder(final SpringProxy proxy) {
    this.proxy = proxy;
  }

  /** Adds the classes to the context as beans. */
  SpringContextBuilder setContextClasses(final List<SpringLiteContext> contextClasses) {
    this.contextClasses = contextClasses;
    return this;
  }

  /**
   * The attribute for the method of the type; the context provides the types the predicate
   * accepts as mocks, and its bean classes.
   */
  TypeResolver createAttribute(
      final ExecutableInvocation invocation,
      final TirMethod type,
      final Predicate<? super TirMethod> mocked,
      final ClassLoader classLoader) {
    Predicate<TirMethod> provided = t -> mocked.test(t)
        || contextClasses.stream().anyMatch(bean -> bean.getType().equals(t));
    return TestMethodInfo.of(type, provided, configurationClasses, activeProfiles);
  }
}
