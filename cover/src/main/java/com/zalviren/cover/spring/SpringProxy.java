/*
 * Holds the three Spring-facing components that tests use, chosen by the Spring version found in a
 * class loader: proxies built through a ProxyLoader where they can be made, defaults otherwise.
 * create records each component that fails to load as a creation error and keeps its default, so
 * one failure does not block the others. A dirty flag decides whether makeContext builds a clean
 * test context or goes to makeTestContext, and markContextClean sets the flag again.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.injection.spring.defaults.DefaultIsolatedTypes;
import com.zalviren.cover.injection.spring.defaults.DefaultSpringFactories;
import com.zalviren.cover.injection.spring.defaults.DefaultSpringObjectConstructor;
import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.MissingSpringComponentMessage;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Provides a safe layer of access to the isolated Spring framework classes inside the main
 * classloader.
 */
public class SpringProxy {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringProxy.class);

  /**
   * We use this to create instance of the proxy objects from the calling classloader. If null, then
   * Spring dependencies are not available and we just use the default accessors.
   */
  @Nullable private final ProxyLoader proxyFactory;

  /**
   * Starts true so the first makeContext always builds a clean context.
   */
  private boolean contextDirty = true;

  private final SpringObjectConstructor springConstructor;
  private final SpringFactories springFactories;
  private final IsolatedTypes isolatedTypes;
  /**
   * Empty without Spring; otherwise it holds one MissingSpringComponentMessage per component that
   * could not be created.
   */
  private List<BaseMessage> creationErrors;

  private SpringProxy(
      @Nullable ProxyLoader proxyFactory,
      SpringObjectConstructor springObjectConstructor,
      SpringFactories springFactories,
      IsolatedTypes isolatedTypes,
      List<BaseMessage> creationErrors) {
    this.proxyFactory = proxyFactory;
    this.springConstructor = springObjectConstructor;
    this.springFactories = springFactories;
    this.isolatedTypes = isolatedTypes;
    this.creationErrors = creationErrors;
  }

  public final SpringObjectConstructor getSpringConstructor() {
    return springConstructor;
  }

  public final SpringFactories getSpringFactories() {
    return springFactories;
  }

  @Nullable
  public final ClassLoader getClassLoader() {
    // Null when no ProxyLoader was made, either because Spring is absent or because creating it
    // failed.
    return proxyFactory != null ? proxyFactory.getClassLoader() : null;
  }

  public final IsolatedTypes getIsolatedTypes() {
    return isolatedTypes;
  }

  /**
   * Create a SpringProxy based on the Spring version found in the given class loader. Without
   * Spring, the proxy uses the default accessors. Components that can't be created are recorded as
   * creation errors and their default accessors are kept.
   */
  public static SpringProxy create(ClassLoader classLoader) {
    SpringVersion version = SpringVersion.check(classLoader);
    SpringObjectConstructor springConstructor = new DefaultSpringObjectConstructor();
    IsolatedTypes isolatedTypes = new DefaultIsolatedTypes();
    SpringFactories springFactories = new DefaultSpringFactories();
    ProxyLoader proxyFactory = null;
    // Without Spring, no proxy loader is made, all defaults are kept and no errors are recorded.
    if (version.equals(SpringVersion.NON_SPRING)) {
      // Donot warn when there is no Spring on class path
      return new SpringProxy(
          proxyFactory, springConstructor, springFactories, isolatedTypes, Collections.emptyList());
    }
    List<BaseMessage> creationErrors = new ArrayList<>();
    try {
      proxyFactory = ProxyLoader.create(classLoader, new ProxyFactory());
    } catch (LinkageError | RuntimeException e) {
      // If this fails, proxyFactory stays null, so every component below keeps its default.
      creationErrors.add(creationError(e));
    }
    if (proxyFactory != null) {
      // Other Spring versions keep the default object constructor even when the proxy loader
      // works.
      if (version.equals(SpringVersion.SPRING_5) || version.equals(SpringVersion.SPRING_4)) {
        try {
          springConstructor =
              (SpringObjectConstructor) proxyFactory.instantiate(ProxyLoader.ProxiedInterface.SpringObjectConstructor);
        } catch (LinkageError | RuntimeException e) {
          creationErrors.add(creationError(e));
        }
      }
      try {
        isolatedTypes = (IsolatedTypes) proxyFactory.instantiate(ProxyLoader.ProxiedInterface.IsolatedTypes);
      } catch (LinkageError | RuntimeException e) {
        creationErrors.add(creationError(e));
      }
      try {
        springFactories = (SpringFactories) proxyFactory.instantiate(ProxyLoader.ProxiedInterface.SpringFactories);
      } catch (LinkageError | RuntimeException e) {
        creationErrors.add(creationError(e));
      }
      // Class.forName with initialize set to true also runs the static initializers of these
      // classes in the target loader.
      loadClassQuietly(SpringTypeConfiguration.DEFAULT.preloadClass(), classLoader);
      loadClassQuietly(SpringTypeConfiguration.DEFAULT.additionalPreloadClass(), classLoader);
    }
    return new SpringProxy(
        proxyFactory, springConstructor, springFactories, isolatedTypes, creationErrors);
  }

  private static MissingSpringComponentMessage creationError(Throwable e) {
    return new MissingSpringComponentMessage(e);
  }

  public final ApplicationContext makeContext(Class<?> testClass)
      throws LibraryLinkageException, MissingBeanException, BeanInstantiationException {
    // The flag is cleared before the clean context is built, so if makeCleanTestContext throws,
    // the next call goes to makeTestContext.
    if (!contextDirty) {
      return springFactories.makeTestContext(testClass);
    } else {
      contextDirty = false;
      return springFactories.makeCleanTestContext(testClass);
    }
  }

  /**
   * Sets the dirty flag, so the next makeContext builds one clean context and later calls go back
   * to makeTestContext.
   */
  public final void markContextClean() {
    contextDirty = true;
  }

  /**
   * Only ClassNotFoundException is ignored; errors raised while linking or initializing the class
   * propagate to create.
   */
  private static void loadClassQuietly(ClassName classId, ClassLoader classLoader) {
    try {
      Class.forName(classId.getQualifiedClassName(), true, classLoader);
    } catch (ClassNotFoundException ignored) {
      // a class that can't be found is skipped
      ignored.getMessage();
    }
  }

  @Override
  public String toString() {
    // Reports the presence of the proxy loader, the dirty flag, the component class names and the
    // recorded errors, for diagnostics.
    return "Spring proxy with proxyFactory:"
        + (proxyFactory != null)
        + ", isContextDirty:"
        + contextDirty
        + ", springConstructor:"
        + springConstructor.getClass().getSimpleName()
        + ", springFactories:"
        + springFactories.getClass().getSimpleName()
        + ", isolatedTypes:"
        + isolatedTypes.getClass().getSimpleName()
        + ", creationErrors:"
        + creationErrors;
  }
}
