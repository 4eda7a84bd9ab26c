package com.zalviren.cover.injection.spring.defaults;

import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.spring.AliasFor;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.fuzztest.shared.proxy.spring.HttpStatus;
import com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.fuzztest.shared.proxy.spring.SessionAttributes;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.spring.ValidationPattern;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * The Spring factories used when the user's project has no Spring that the isolation jar can
 * link against: no annotation is a Spring one, and what needs Spring fails to link.
 */
public final class DefaultSpringFactories implements SpringFactories {

  private static LibraryLinkageException noSpring() {
    return new LibraryLinkageException(new NoClassDefFoundError("org/springframework"));
  }

  @Override
  public Optional<AliasFor> tryCastToAliasFor(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public Optional<Qualifier> tryCastToQualifier(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public Optional<PersistentEntity> makePersistentEntity(Class<?> aClass) {
    return Optional.empty();
  }

  @Override
  public Optional<CookieValue> tryCastToCookieValue(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public Optional<ModelAttribute> tryCastToModelAttribute(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public Optional<SessionAttributes> tryCastToSessionAttributes(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public Optional<PathVariable> tryCastToPathVariable(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public ApplicationContext makeTestContext(Class<?> classUnderTest)
      throws LibraryLinkageException {
    throw noSpring();
  }

  @Override
  public ApplicationContext makeCleanTestContext(Class<?> classUnderTest)
      throws LibraryLinkageException {
    throw noSpring();
  }

  @Override
  public Optional<HttpStatus> httpStatusOfStatusCode(int status) {
    return Optional.empty();
  }

  @Override
  public ReplayResults getReplayResultsFromControllerResponse(Object controllerResponse) {
    throw new NoClassDefFoundError("org/springframework");
  }

  @Override
  public Optional<ValidationPattern> tryCastToPattern(Annotation annotation) {
    return Optional.empty();
  }

  @Override
  public String getVariableNameForParameter(Method method, int parameterIndex)
      throws LibraryLinkageException {
    throw noSpring();
  }
}
