package com.zalviren.cover.spring;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.AnnotationKind;
import com.zalviren.tir.TestModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** Creates the Spring application contexts needed by tests. */
public class SpringContextCreator {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringContextCreator.class);

  public static ApplicationContext createContext(
      SpringProxy springProxy, TestModel testModel, String profile, ClassLoader classLoader) {
    // Permissions are relaxed only while the context is created; try-with-resources restores them
    // on return and on exception.
    try (UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup relaxed =
        new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
      return createContextOrFail(springProxy, testModel, profile, classLoader);
    }
  }

  private static ApplicationContext createContextOrFail(
      SpringProxy springProxy, TestModel testModel, String profile, ClassLoader classLoader) {
    SpringContextLoader contextLoader = SpringContextLoader.create(testModel, profile);
    ApplicationContext result;
    try {
      // MissingBeanException is caught before the wider catch below, so it becomes a bean lookup
      // message.
      result = contextLoader.createContext(springProxy, classLoader);
    } catch (MissingBeanException mbe) {
      throw new BaseException(
          new SpringBeanLookupMessage(
              contextLoader.toString(),
              mbe.getMissingBeans().getBeanTypes().stream()
                  .map(Class::getName)
                  .collect(Collectors.toList())));
    } catch (LibraryLinkageException
        | IllegalStateException
        | BeanInstantiationException e) {
      // A policy violation anywhere in the cause chain is rethrown as its own exception
      Throwable cause = e.getCause();
      // The chain is walked from the direct cause; the first ForbiddenByPolicyException found has
      // its own cause thrown instead of the wrapped error.
      while (cause != null) {
        if (cause instanceof ForbiddenByPolicyException) {
          throw ((ForbiddenByPolicyException) cause).getCause();
        }
        cause = cause.getCause();
      }
      // The message that wraps this exception depends
      // upon whether this was a bean lookup error or not
      throw e instanceof MissingBeanException
          ? new BaseException(missingBeanMessage(contextLoader, (MissingBeanException) e))
          : new BaseException(new SpringContextCreationMessage(contextLoader.toString(), e));
    }
    // If the context is dirty post test method invocation, we should rebuild it next time
    if (testModel.getAnnotations().stream()
        .anyMatch(la -> la.getKind().equals(AnnotationKind.DIRTIES_CONTEXT))) {
      // Only reached when creation succeeded; failures throw before the flag is set.
      springProxy.markContextClean();
    }
    return result;
  }

  static SpringBeanLookupMessage missingBeanMessage(
      SpringContextLoader contextLoader, MissingBeanException mbe) {
    return new SpringBeanLookupMessage(
        contextLoader.toString(),
        mbe.getMissingBeans().getBeanTypes().stream()
            .map(Class::getName)
            .collect(Collectors.toList()));
  }

  /**
   * Returns the property file names for profiles and the common property file, used to retrieve
   * configuration from resources.
   */
  public static List<String> propertyFileNames(List<String> profiles) {
    // The common file comes first, then one per profile in the given order: ["dev", "test"] gives
    // application.properties, application-dev.properties, application-test.properties. No profiles
    // gives only the common file.
    List<String> paths = new ArrayList<>();
    paths.add("application.properties");
    profiles.forEach(p -> paths.add(String.format("application-%s.properties", p)));
    return paths;
  }

  /** Returns classpath URLs for those of the given files that the class loader can find. */
  public static List<String> existingClasspathResources(
      ClassLoader classLoader, List<String> files) {
    // Found names are returned with a "classpath:" prefix in input order; files the loader can't
    // find are dropped.
    List<String> existing = new ArrayList<>();
    for (String file : files) {
      URL resource = classLoader.getResource(file);
      if (resource != null) {
        existing.add("classpath:" + file);
      }
    }
    return existing;
  }
}
