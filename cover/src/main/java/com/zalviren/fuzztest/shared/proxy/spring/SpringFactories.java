/*
 * Creates and converts framework objects. Each tryCastTo method returns a typed view of an
 * annotation, or an empty Optional when the annotation does not match. The context factories build
 * an ApplicationContext for a class under test and report setup failures as checked exceptions.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Factory for creating Spring objects.
 */
public interface SpringFactories {

  Optional<AliasFor> tryCastToAliasFor(Annotation annotation);

  Optional<Qualifier> tryCastToQualifier(Annotation annotation);

  /**
   * Returns an empty Optional when the class yields no entity description.
   */
  Optional<PersistentEntity> makePersistentEntity(Class<?> aClass);

  Optional<CookieValue> tryCastToCookieValue(Annotation annotation);

  Optional<ModelAttribute> tryCastToModelAttribute(Annotation annotation);

  Optional<SessionAttributes> tryCastToSessionAttributes(Annotation annotation);

  Optional<PathVariable> tryCastToPathVariable(Annotation annotation);

  ApplicationContext makeTestContext(Class<?> classUnderTest)
      throws LibraryLinkageException,
      MissingBeanException,
      BeanInstantiationException,
      PropertyResolveException;

  ApplicationContext makeCleanTestContext(Class<?> classUnderTest)
      throws LibraryLinkageException,
      MissingBeanException,
      BeanInstantiationException,
      PropertyResolveException;

  /**
   * Returns an empty Optional when the int maps to no known status.
   */
  Optional<HttpStatus> httpStatusOfStatusCode(int status);

  /**
   * Converts a controller's raw response object into ReplayResults.
   */
  ReplayResults getReplayResultsFromControllerResponse(Object controllerResponse);

  Optional<ValidationPattern> tryCastToPattern(Annotation annotation);

  /**
   * Resolves a variable name from a method and a parameter position, and can fail with a linkage
   * exception.
   */
  String getVariableNameForParameter(Method method, int parameterIndex)
      throws LibraryLinkageException;
}
