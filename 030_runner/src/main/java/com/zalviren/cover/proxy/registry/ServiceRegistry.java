package com.zalviren.cover.proxy.registry;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.Packages;
import com.zalviren.cover.message.internalexception.IsolationJarLoadingMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

  /** The jar's name beside the program's own jar (or classes folder). */
  private static final String ISOLATION_JAR = "cover-spring-isolation.jar";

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
   * The jar's classes are defined here; the contracts and everything else come from the user's
   * loader, as the launcher's loading policy places them.
   */
  private ClassLoader isolatedLoader() {
    if (isolatedLoader == null) {
      Path jar = isolationJar();
      try {
        isolatedLoader =
            new FilteringClassLoader(new URL[] {jar.toUri().toURL()}, userLoader) {
              @Override
              public LoadingPolicy findPolicy(String name) {
                return Packages.SPRING_ISOLATION_JAR.test(name)
                    ? LoadingPolicy.LOCAL_ONLY
                    : LoadingPolicy.DELEGATE_ONLY;
              }
            };
      } catch (MalformedURLException e) {
        throw new BaseException(new IsolationJarLoadingMessage(jar.toString(), property()));
      }
    }
    return isolatedLoader;
  }

  /** The jar that the property names, else the one beside the program's code. */
  private static Path isolationJar() {
    String configured = System.getProperty(property());
    Path jar = null;
    if (configured != null) {
      jar = Paths.get(configured);
    } else {
      try {
        Path code = Paths.get(
            ServiceRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        jar = code.resolveSibling(ISOLATION_JAR);
      } catch (URISyntaxException | RuntimeException e) {
        // no location: reported below
      }
    }
    if (jar == null || !Files.isRegularFile(jar)) {
      throw new BaseException(
          new IsolationJarLoadingMessage(jar == null ? null : jar.toString(), property()));
    }
    return jar;
  }

  private static String property() {
    return DefaultConfiguration.DIFFBLUE_SPRING_ISOLATION_JAR_PROPERTY;
  }
}
