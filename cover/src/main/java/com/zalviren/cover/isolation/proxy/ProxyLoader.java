package com.zalviren.cover.isolation.proxy;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.Packages;
import com.zalviren.cover.message.internalexception.IsolationJarLoadingMessage;
import com.zalviren.cover.message.internalexception.IsolationProxyLoadingMessage;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Creates the implementations of the proxy contracts ({@code com.zalviren.fuzztest.shared.proxy})
 * that are linked against the user's libraries. They come from the Spring isolation jar, defined
 * in a class loader of their own whose parent is the user's class loader, and are created by
 * name.
 */
public final class ProxyLoader {

  /** The jar looked for beside this program's own code when the jar property is not set. */
  static final String ISOLATION_JAR = "cover-spring-isolation.jar";

  /** The contracts, each with the implementation class in the isolation jar. */
  public enum ProxiedInterface {
    SpringObjectConstructor("com.zalviren.spring.isolation.SpringObjectConstructorImpl"),
    IsolatedTypes("com.zalviren.spring.isolation.IsolatedTypesImpl"),
    SpringFactories("com.zalviren.spring.isolation.SpringFactoriesImpl"),
    MockitoProxy("com.zalviren.spring.isolation.framework.mocks.MockitoProxyImpl");

    private final String implementation;

    ProxiedInterface(String implementation) {
      this.implementation = implementation;
    }
  }

  private final ClassLoader classLoader;

  private ProxyLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * A loader over the user's class loader that also hands the implementations the factory for
   * the program's logging and output capture.
   */
  public static ProxyLoader create(ClassLoader userClassLoader, ReverseProxyAbstractFactory factory) {
    new ReverseProxy().setAbstractFactory(factory);
    return forClassLoader(userClassLoader);
  }

  /**
   * A loader whose implementations link against the classes of the given user's class loader, and
   * against the program's own contracts of the shared jar, which they implement.
   *
   * @throws BaseException when the isolation jar cannot be found
   */
  public static ProxyLoader forClassLoader(ClassLoader userClassLoader) {
    final URL jar = locateJar();
    return new ProxyLoader(
        new FilteringClassLoader(new URL[] {jar}, userClassLoader) {
          @Override
          public LoadingPolicy findPolicy(String className) {
            return Packages.SPRING_ISOLATION_JAR.test(className)
                ? LoadingPolicy.LOCAL_ONLY
                : LoadingPolicy.DELEGATE_ONLY;
          }

          @Override
          public Class<?> loadClass(String className) throws ClassNotFoundException {
            return Packages.SHARED_JAR.test(className)
                ? ProxyLoader.class.getClassLoader().loadClass(className)
                : super.loadClass(className);
          }
        });
  }

  private static URL locateJar() {
    final String property = DefaultConfiguration.DIFFBLUE_SPRING_ISOLATION_JAR_PROPERTY;
    String location = System.getProperty(property);
    try {
      if (location == null) {
        final Path code = Paths.get(
            ProxyLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        location = code.resolveSibling(ISOLATION_JAR).toString();
      }
      final Path jar = Paths.get(location);
      if (Files.isRegularFile(jar)) {
        return jar.toUri().toURL();
      }
    } catch (URISyntaxException | MalformedURLException e) {
      // reported below as a jar that cannot be found
    }
    throw new BaseException(new IsolationJarLoadingMessage(location, property));
  }

  /** The class loader that defines the implementations. */
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Creates the implementation of a contract.
   *
   * @throws BaseException when the implementation cannot be loaded or created
   */
  public Object instantiate(ProxiedInterface proxiedInterface) {
    try {
      return classLoader
          .loadClass(proxiedInterface.implementation)
          .getConstructor()
          .newInstance();
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new BaseException(new IsolationProxyLoadingMessage(proxiedInterface.implementation, e));
    }
  }

  /** The Mockito proxy, or empty when the user's project has no Mockito it can link against. */
  public Optional<MockitoProxy> getMockitoProxy() {
    try {
      return Optional.of((MockitoProxy) instantiate(ProxiedInterface.MockitoProxy));
    } catch (BaseException e) {
      return Optional.empty();
    }
  }
}
