package com.zalviren.cover.commons.frameworks;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Optional;

/**
 * The Jersey test support of a project: Jersey 2 on the javax REST API, Jersey 3 on the Jakarta
 * one. Its test base classes return the REST application from {@code configure()}.
 */
public enum JerseyFramework {
  JAVAX(new ClassName("javax.ws.rs.core", "Application")),
  JAKARTA(new ClassName("jakarta.ws.rs.core", "Application"));

  public static final ClassName JERSEY_TEST = new ClassName("org.glassfish.jersey.test", "JerseyTest");

  public static final ClassName JERSEY_TESTNG_CONTAINER_PER_METHOD_TEST =
      new ClassName("org.glassfish.jersey.test.testng", "JerseyTestNg")
          .innerClass("ContainerPerMethodTest");

  public static final ClassName JERSEY_RESOURCE_CONFIG =
      new ClassName("org.glassfish.jersey.server", "ResourceConfig");

  private final ClassName application;

  JerseyFramework(ClassName application) {
    this.application = application;
  }

  /** The type that {@code configure()} of the test base class returns. */
  public ClassName getApplication() {
    return application;
  }

  /**
   * The framework whose test base class and application type the class path holds; empty if it
   * holds no Jersey test support.
   */
  public static Optional<JerseyFramework> of(Classpath classpath) {
    try (URLClassLoader loader = new URLClassLoader(classpath.toUrls(), null)) {
      if (loader.findResource(resourceOf(JERSEY_TEST)) == null) {
        return Optional.empty();
      }
      return Arrays.stream(values())
          .filter(framework -> loader.findResource(resourceOf(framework.application)) != null)
          .findFirst();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String resourceOf(ClassName className) {
    return className.getBinaryClassName().replace('.', '/') + ".class";
  }
}
