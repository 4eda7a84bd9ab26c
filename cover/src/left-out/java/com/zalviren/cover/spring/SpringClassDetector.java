package com.zalviren.cover.spring;

import com.zalviren.cover.commons.frameworks.ClasspathConfig;
import com.zalviren.cover.commons.reflect.ClassInspector;
import com.zalviren.cover.isolation.LoaderProvider;
import com.zalviren.cover.isolation.TargetClassLoader;
import com.zalviren.cover.isolation.TargetLoaderProvider;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.project.SpringFactoriesIndex;
import com.zalviren.tir.model.subject.types.MethodTestSubject;

import java.lang.annotation.Annotation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Detect whether a type is Spring managed.
 *
 * <p>This class scans a class looking for classes that use a {@code Spring} supported annotation.
 */
public class SpringClassDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringClassDetector.class);
  private final XmlConfigIndex beanRegistry;
  private final SpringTypeMatcher classHierarchyCache;
  private final ClasspathConfig classpathConfig;
  private final SpringFactoriesIndex springFactoriesLoader;
  // NB THIS MUST not be null if used
  private final LoaderProvider classLoaderHolder;

  public SpringClassDetector(
      XmlConfigIndex beanRegistry,
      ClasspathConfig classpathConfig,
      SpringFactoriesIndex springFactoriesLoader,
      TargetLoaderProvider classLoaderHolder) {
    this.beanRegistry = beanRegistry;
    this.classpathConfig = classpathConfig;
    this.classHierarchyCache = new SpringTypeMatcher(classpathConfig);
    this.springFactoriesLoader = springFactoriesLoader;
    this.classLoaderHolder = classLoaderHolder;
  }

  /**
   * Returns true if one of the annotations of the type, or one of the annotations reached from
   * them, has an annotation type in the {@code .beans.} package below the configured base package.
   *
   * @param type the type to inspect
   * @param classpathConfig provides the base package
   * @return true if a matching annotation was found.
   */
  public static boolean hasBeanAnnotation(final Class<?> type, ClasspathConfig classpathConfig) {
    // Annotations are popped from the head and appended at the tail, so they are checked breadth
    // first.
    Deque<Annotation> annotationsToProcess = new ArrayDeque<>();
    ClassInspector.visitAnnotations(type, annotationsToProcess::addAll);
    Set<Annotation> processed = new java.util.LinkedHashSet<>();
    while (!annotationsToProcess.isEmpty()) {
      Annotation annotation = annotationsToProcess.pop();
      // The processed set stops annotations that reach each other from looping forever.
      if (processed.contains(annotation)) {
        continue;
      }
      // Prefix match: with base package "p", both "p.beans.X" and "p.beans.sub.Y" match, but
      // "p.beansx.Z" does not.
      if (annotation.annotationType().getName().startsWith(classpathConfig.getBasePackage() + ".beans.")) {
        return true;
      }

      annotationsToProcess.addAll(ClassInspector.getAnnotations(annotation.annotationType()));
      processed.add(annotation);
    }
    return false;
  }

  @VisibleForTesting
  private List<SpringBeanMethods> loadConfigurationClasses() {
    List<SpringBeanMethods> configurations = new ArrayList<>();
    // Configuration classes are loaded and scanned again on every call; a class that can't be
    // loaded is logged and skipped.
    for (String name : springFactoriesLoader.getConfigurationClassNames()) {
      try {
        // The provider must be a TargetClassLoader here, otherwise the cast throws
        // ClassCastException.
        configurations.add(
            SpringBeanMethods.scan(
                ((TargetClassLoader) classLoaderHolder).loadClass(name), classpathConfig));
      } catch (ClassNotFoundException e) {
        LOGGER.debug(
            "Ignoring spring configuration {} which could not be loaded: {}", name, e.getMessage());
      }
    }
    return configurations;
  }

  /**
   * Returns {@code true} if the type is a Spring type, is assignable to the return type of a bean
   * method of a configuration class, is a bean of the registry or has a bean annotation.
   */
  public boolean isSpringManaged(
      Class<?> type)
  {
    // The cheapest check runs first; the remaining checks stop at the first that returns true.
    if (classHierarchyCache.isSpringType(type)) {
      return true;
    }
    return (
            loadConfigurationClasses().stream().anyMatch(
                k -> k.beanMethodReturnTypes.values().stream().anyMatch(
                    c -> c.isAssignableFrom(type))) ||
            beanRegistry.containsBean(type, false) ||
            hasBeanAnnotation(type, classpathConfig));
  }

  /**
   * Returns {@code true} if any of the parameters of the method of the given {@link
   * MethodTestSubject} has a Spring managed type.
   */
  public final boolean hasSpringParameter(
      MethodTestSubject m) {
    // A method without parameters gives false.
    return Arrays.stream(m.getMethod().getParameterTypes()).anyMatch(this::isSpringManaged);
  }
}
