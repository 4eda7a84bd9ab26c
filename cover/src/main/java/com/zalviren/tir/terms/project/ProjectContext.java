package com.zalviren.tir.terms.project;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The project code that blocks of a test are built for: the class loader of the code under test
 * and, where known, the class the tests are written for.
 */
public class ProjectContext {

  private final ClassLoader classLoader;
  @Nullable private final ClassName targetClass;

  public ProjectContext(final ClassLoader classLoader) {
    this(classLoader, null);
  }

  public ProjectContext(final ClassLoader classLoader, @Nullable final ClassName targetClass) {
    this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
    this.targetClass = targetClass;
  }

  /** The class loader of the code under test. */
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /** The class the tests are written for, if known. */
  public Optional<ClassName> getTargetClass() {
    return Optional.ofNullable(targetClass);
  }

  /** The Mockito of the project's class loader, if it can load one. */
  public Optional<MockitoProxy> getMockitoProxy() {
    return ProxyLoader.forClassLoader(classLoader).getMockitoProxy();
  }
}
