/*
 * Builds a BeanClassInfo for a bean's class and generic arguments by trying several sources in
 * turn: the bean type itself, a Spring ResolvableType, the injected fields of a declaring class,
 * and then its constructors. The first non-null result wins, and later sources are consulted only
 * when earlier ones return null. Generic types become nested BeanClassInfo trees through recursion
 * over reflective Type values or ResolvableType generics.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.spring.BeanClassInfo;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.assertj.core.util.VisibleForTesting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ResolvableType;

/**
 * Creator of BeanClassInfo instances from types or bean names.
 *
 */
class BeanClassInfoCreator {

  /**
   * Returns null when every source fails; name is compared with field names, parameter names or
   * Qualifier values of members declared on type.
   */
  public BeanClassInfo fromType(String name, Class<?> type, Class<?> beanType, ResolvableType resolvableType) {
    BeanClassInfo beanClassInfo = tryBeanType(beanType);
    if (beanClassInfo == null) {
      beanClassInfo = tryResolvableType(resolvableType);
    }
    if (beanClassInfo == null) {
      beanClassInfo = tryFields(type.getDeclaredFields(), name);
    }
    if (beanClassInfo == null) {
      beanClassInfo = tryConstructors(type.getDeclaredConstructors(), name);
    }
    return beanClassInfo;
  }

  private BeanClassInfo tryBeanType(Class<?> beanType) {
    // Generic declarations are skipped because fromClass on a raw Class would drop the type
    // arguments, so a class declared Box<T> falls through to the resolvable type.
    if (beanType.getTypeParameters() != null && beanType.getTypeParameters().length != 0) {
      return null;
    }

    return fromClass(beanType);
  }

  /**
   * Check constructors for a parameter matching the bean name.
   *
   * @return BeanClassInfo if found or null
   */
  private BeanClassInfo tryConstructors(Constructor<?>[] declaredConstructors, String name) {
    // A lone constructor is searched even without an injection annotation; with several, only the
    // first annotated one is searched, and its result is returned even when it is null.
    if (declaredConstructors.length == 1) {
      return searchParameters(declaredConstructors[0].getParameters(), name);
    }
    for (Constructor<?> constructor : declaredConstructors) {
      if (hasInjectAnnotation(constructor)) {
        return searchParameters(constructor.getParameters(), name);
      }
    }

    return null;
  }

  private BeanClassInfo searchParameters(Parameter[] parameters, String name) {
    for (Parameter parameter : parameters) {
      if (matchesBean(parameter, name)) {
        return fromClass(parameter.getParameterizedType());
      }
    }
    return null;
  }

  /**
   * Check fields for an injected field matching the bean name.
   *
   * @return BeanClassInfo if found or null
   */
  private BeanClassInfo tryFields(Field[] declaredFields, String name) {
    for (Field field : declaredFields) {
      // A field needs both an injection annotation and a name or Qualifier match.
      if (hasInjectAnnotation(field) && matchesBean(field, name)) {
        return fromClass(field.getGenericType());
      }
    }

    return null;
  }

  /**
   * Check accessible object for an annotation indicating dependency injection.
   *
   * @param accessibleObject containing annotations and metadata
   * @return true if found injection annotation
   */
  @VisibleForTesting
  boolean hasInjectAnnotation(AccessibleObject accessibleObject) {
    return accessibleObject.getAnnotation(Inject.class) != null
            || accessibleObject.getAnnotation(jakarta.inject.Inject.class) != null
            || accessibleObject.getAnnotation(Autowired.class) != null;
  }

  private boolean matchesBean(Field field, String name) {
    Qualifier qualifier = field.getAnnotation(Qualifier.class);
    // A Qualifier value equal to name matches; otherwise the declared field name must equal it.
    if (qualifier != null && qualifier.value().equals(name)) {
      return true;
    }

    return field.getName().equals(name);
  }

  private boolean matchesBean(Parameter parameter, String name) {
    Qualifier qualifier = parameter.getAnnotation(Qualifier.class);
    if (qualifier != null && qualifier.value().equals(name)) {
      return true;
    }

    // Reflective parameter names are real only when compiled with parameter metadata; otherwise
    // they read arg0, arg1, and only a Qualifier can match.
    return parameter.getName().equals(name);
  }

  private BeanClassInfo fromClass(Type type) {
    // Classes, type variables and wildcards are resolved to a class through ResolvableType, which
    // falls back to Object when none can be resolved.
    if (!(type instanceof ParameterizedType)) {
      return new BeanClassInfo(ResolvableType.forType(type).toClass());
    }

    ParameterizedType parameterizedType = (ParameterizedType) type;

    if (parameterizedType.getActualTypeArguments().length == 0) {
      return new BeanClassInfo((Class<?>) parameterizedType.getRawType());
    }

    // Each argument recurses, so Map<String, List<Integer>> yields Map with children String and
    // List, and List has child Integer.
    List<BeanClassInfo> genericParameters =
            Arrays.stream(parameterizedType.getActualTypeArguments())
                    .map(this::fromClass)
                    .collect(Collectors.toList());

    return new BeanClassInfo((Class<?>) parameterizedType.getRawType(),
            genericParameters);
  }

  private BeanClassInfo tryResolvableType(ResolvableType type) {
    if (type == null) {
      return null;
    }
    if (type.hasGenerics()) {
      List<BeanClassInfo> genericParameters = new ArrayList<>();
      for (ResolvableType parameterType : type.getGenerics()) {
        // One unresolvable argument makes the whole result null, so fromType moves on to fields
        // and constructors.
        BeanClassInfo paramBeanClassInfo = tryResolvableType(parameterType);
        if (paramBeanClassInfo != null) {
          genericParameters.add(paramBeanClassInfo);
        } else {
          return null;
        }
      }
      return new BeanClassInfo(type.toClass(), Collections.unmodifiableList(genericParameters));
    }
    // A type without generics must resolve to a class; an unresolved type variable gives null
    // here.
    Class<?> resolved = type.resolve();
    if (resolved == null) {
      return null;
    }
    return new BeanClassInfo(type.toClass());
  }
}
