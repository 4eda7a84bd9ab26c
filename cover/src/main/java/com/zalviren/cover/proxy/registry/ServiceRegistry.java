package com.zalviren.cover.proxy.registry;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.util.EnumMap;
import java.util.Map;

/**
 * The framework factories (the proxy contracts of {@code com.zalviren.fuzztest.shared.proxy})
 * for one user class loader. Their implementations are linked against the user's frameworks: they
 * come from the Spring isolation jar, defined by an isolated loader over the user's class loader,
 * and are created by name.
 */
public final class ServiceRegistry {

  /** The factories the runners ask for, each with the class that implements it. */
  public enum FactoryType {
    JUnit4Factory("com.zalviren.spring.isolation.framework.junit4.JUnit4FactoriesImpl"),
    JUnit5Factory("com.zalviren.spring.isolation.framework.junit5.JUnit5FactoriesImpl"),
    TestNGFactory("com.zalviren.spring.isolation.framework.testng.TestNGFactoriesImpl");

    private final String implementation;

    FactoryType(String implementation) {
      this.implementation = implementation;
    }
  }

  private final ClassLoader userLoader;
  private ClassLoader isolatedLoader;
  private final Map<FactoryType, Object> factories = new EnumMap<>(FactoryType.class);

  private ServiceRegistry(ClassLoader userLoader) {
    this.userLoader = userLoader;
  }

  /** A registry for the given user class loader. */
  public static ServiceRegistry forClassLoader(ClassLoader loader) {
    return new ServiceRegistry(loader);
  }

  /**
   * The factory of the given type; created on first use. A framework that the user's class path
   * lacks ends in NoClassDefFoundError when the factory first reaches it.
   */
  public synchronized Object getFactory(FactoryType type) {
    Object factory = factories.get(type);
    if (factory == null) {
      try {
        factory = isolatedLoader().loadClass(type.implementation).getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new BaseException(new UnexpectedMessage("Cannot create " + type.implementation, e));
      }
      factories.put(type, factory);
    }
    return factory;
  }

  /**
   * The jar's classes are defined here (by the isolation {@link ProxyLoader}); the contracts and
   * everything else come from the user's loader.
   */
  private ClassLoader isolatedLoader() {
    if (isolatedLoader == null) {
      isolatedLoader = ProxyLoader.forClassLoader(userLoader).getClassLoader();
    }
    return isolatedLoader;
  }
}
