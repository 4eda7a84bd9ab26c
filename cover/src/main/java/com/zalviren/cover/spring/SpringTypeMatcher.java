/*
 * Decides whether classes, type references and methods are Spring constructs by checking their
 * annotations, supertypes or package names against a SpringTypeConfiguration, DEFAULT unless one
 * is given, and the shared SpringTypes instance. Most methods are independent one-line predicates.
 * The repository helpers walk type references, and getRepositoryBeanType reads an annotation's
 * class values.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.frameworks.SpringTypes;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.model.elements.AnnotationElement;

import java.lang.reflect.Executable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class matching Spring types, based on input from the configuration
 */
public class SpringTypeMatcher {

  private SpringTypeConfiguration configuration;

  public SpringTypeMatcher() {
    configuration = SpringTypeConfiguration.DEFAULT;
  }

  public SpringTypeMatcher(SpringTypeConfiguration configuration) {
    this.configuration = configuration;
  }

  public Optional<String> getRepositoryBeanType(TypeReference t) {
    // Precondition: t must already be the configured repository type. This is checked only when
    // assertions are enabled.
    assert configuration.repositoryType().getQualifiedClassName().equals(t.getIdentifier().getQualifiedClassName()) :
        "springRepositoryType should be: " + configuration.repositoryType().getQualifiedClassName() + " but was: "
            + t.getIdentifier().getQualifiedClassName();
    AnnotationElement annotationAttribute = t.getAnnotationElement();
    if (annotationAttribute == null) {
      return Optional.empty();
    }
    // The bean type is the first class value of the annotation. A missing or empty value list
    // gives an empty result.
    TypeReference[] arguments = annotationAttribute.getClassValues();
    if (ArrayUtils.isNotEmpty(arguments)) {
      TypeReference classReference = arguments[0];
      return Optional.of(ClassNames.toClassName(classReference.getRawType()));
    }
    return Optional.empty();
  }

  public final Optional<TypeReference> findRepositoryAncestor(TypeReference type) {
    // Items are added at the tail and popped from the head, so supertypes are searched
    // breadth-first and the nearest repository ancestor is found. No visited set is kept, so a
    // supertype reachable along two paths is examined twice.
    Deque<TypeReference> classDeque = new ArrayDeque<>();
    classDeque.add(type);
    while (!classDeque.isEmpty()) {
      TypeReference t = classDeque.pop();
      if (t.getIdentifier().equals(configuration.repositoryType())) {
        return Optional.of(t);
      }
      TypeReference[] superTypes = t.getSuperTypes();
      if (superTypes != null) {
        classDeque.addAll(Arrays.asList(superTypes));
      }
    }
    return Optional.empty();
  }

  public final boolean isInjectable(Class<?> aClass) {
    return ReflectionUtils.hasAnnotation(aClass, configuration.injectableAnnotation());
  }

  public final boolean isRepositoryAnnotated(TypeReference type) {
    return ReflectionUtils.hasAnnotationAnyOf(type.getRawType(),
        Collections.singletonList(configuration.repositoryAnnotation()));
  }

  public final boolean isAutowired(Class<?> aClass) {
    return ReflectionUtils.hasAnnotation(aClass, configuration.autowiredAnnotation());
  }

  public boolean isConfigurationType(Class<?> aClass) {
    // Besides the two configuration annotations, the injectable annotation also qualifies a class
    // as a configuration type.
    return ReflectionUtils.hasAnnotationAnyOf(aClass, Arrays.asList(
        configuration.configurationAnnotation(),
        configuration.injectableAnnotation(),
        configuration.extraConfigurationAnnotation()
    ));
  }

  public final boolean isQualifierType(Class<?> aClass) {
    return ReflectionUtils.hasAnnotation(aClass, configuration.qualifierAnnotation());
  }

  public boolean isValueType(Class<?> aClass) {
    return ReflectionUtils.hasAnnotation(aClass, configuration.valueAnnotation());
  }

  public boolean isBeanType(Class<?> aClass) {
    return ReflectionUtils.hasAnnotationAnyOf(aClass, Arrays.asList(
        configuration.beanAnnotation(),
        configuration.factoryBeanAnnotation()
    ));
  }

  public final boolean isRepositoryClass(Class<?> aClass) {
    ClassName classId = ClassName.of(aClass);
    return classId.equals(configuration.repositoryClass());
  }

  public final boolean isComponent(Class<?> aClass) {
    return ReflectionUtils.hasAnnotationAnyOf(aClass, Collections.singletonList(configuration.repositoryType()));
  }

  public final boolean isService(Class<?> aClass) {
    return ReflectionUtils.hasAnnotationAnyOf(aClass, Collections.singletonList(configuration.serviceAnnotation()));
  }

  public final boolean isInjectableExecutable(Class<?> aClass, Executable executable) {
    // Annotations on the executable are considered only when its class is a bean or factory bean
    // type.
    if (!isBeanType(aClass)) {
      return false;
    }
    List<ClassName> methodOrConstructorAnnotation = Arrays.asList(
        configuration.injectionAnnotation(),
        configuration.lookupAnnotation(),
        configuration.resourceAnnotation(),
        configuration.beanMethodAnnotation(),
        configuration.initMethodAnnotation(),
        configuration.destroyMethodAnnotation()
    );
    return ReflectionUtils.hasAnnotationAnyOf(executable, methodOrConstructorAnnotation);
  }

  public final boolean hasStereotype(Class<?> aClass) {
    // Any annotation whose type name begins with the Spring package plus ".stereotype" counts, by
    // plain prefix match.
    return ClassUtils.getAnnotations(aClass).stream()
        .anyMatch(annotation -> annotation.annotationType().getName()
            .startsWith(configuration.springPackage() + ".stereotype"));
  }

  /** A configuration class: the scenario classifier's name for {@link #isConfigurationType}. */
  public final boolean isConfiguration(Class<?> aClass) {
    return isConfigurationType(aClass);
  }

  /** A Spring MVC controller: annotated with Controller or RestController. */
  public final boolean isController(Class<?> aClass) {
    return ReflectionUtils.hasAnnotationAnyOf(aClass, Arrays.asList(
        SpringTypes.instance.getController(), SpringTypes.instance.getRestController()));
  }

  /**
   * A request handler of the controller: a method of the class carrying a request mapping
   * annotation.
   */
  public final boolean isControllerMethod(Class<?> controller, Executable executable) {
    // The assignability check accepts methods declared in the controller or in any of its
    // supertypes, so inherited handler methods count.
    return executable.getDeclaringClass().isAssignableFrom(controller)
        && ReflectionUtils.hasAnnotationAnyOf(executable, Arrays.asList(
            SpringTypes.instance.getRequestMapping(),
            SpringTypes.instance.getGetMapping(),
            SpringTypes.instance.getPostMapping(),
            SpringTypes.instance.getPutMapping(),
            SpringTypes.instance.getPatchMapping(),
            SpringTypes.instance.getDeleteMapping()));
  }

  /** A Spring Data repository: a subtype of the configured repository type. */
  public final boolean isRepository(Class<?> aClass) {
    return ReflectionUtils.getParentTypes(aClass).stream()
        .anyMatch(type -> ClassName.of(type).equals(configuration.repositoryType()));
  }

  /** A Spring validator: an implementation of Spring's Validator interface. */
  public final boolean isValidator(Class<?> aClass) {
    // Interfaces are rejected even when they extend Validator; only concrete or abstract classes
    // qualify.
    return !aClass.isInterface()
        && ReflectionUtils.getParentTypes(aClass).stream()
        .anyMatch(type -> ClassName.of(type).equals(SpringTypes.instance.getValidator()));
  }

  /** Spring's own classes, which are never tested as Spring components. */
  public final boolean isExcluded(Class<?> aClass) {
    // The trailing dot keeps a package that only shares the prefix, such as one named
    // springPackage plus extra letters, from being excluded.
    return aClass.getName().startsWith(configuration.springPackage() + ".");
  }
}
