package com.zalviren.fuzztest.generator;

import com.zalviren.cover.spring.SpringProxy;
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

  SpringContextBuilder(final SpringProxy proxy) {
    this.proxy = proxy;
  }

  /** The attribute for the method of the type; the types the predicate accepts are mocked. */
  TypeResolver createAttribute(
      final ExecutableInvocation invocation,
      final TirMethod type,
      final Predicate<? super TirMethod> mocked,
      final ClassLoader classLoader) {
    return TestMethodInfo.of(type, mocked, configurationClasses, activeProfiles);
  }
}
