package com.zalviren.fuzztest.generator.springlite;

import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.index.MethodIndex;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.lang.reflect.ParameterizedType;
import java.util.Optional;

/**
 * What a Spring Lite test of a Spring Data repository is about: the entity type the repository
 * stores, the first type argument it gives Spring Data's {@code Repository}; a class that gives
 * none is its own subject.
 */
public final class SpringLiteSpec {
  private static final String REPOSITORY = "org.springframework.data.repository.Repository";

  private final TirMethod subjectType;

  private SpringLiteSpec(final TirMethod subjectType) {
    this.subjectType = subjectType;
  }

  /**
   * The spec of the class the descriptor names, loaded by the class loader.
   *
   * @param index what the engine knows of the code under test
   * @param types the types of the code under test
   */
  public static SpringLiteSpec create(final String typeDescriptor, final ClassLoader classLoader,
      final MethodIndex index, final InstantiateTypeParameters types) {
    final Class<?> type;
    try {
      type = ReflectionUtils.getClassForName(Type.getType(typeDescriptor).getClassName(), classLoader);
    } catch (ClassNotFoundException e) {
      throw new ReflectionException(e);
    }
    return new SpringLiteSpec(types.classType(entityType(type).orElse(type)));
  }

  /** The type the tests of the repository are about. */
  public TirMethod getSubjectType() {
    return subjectType;
  }

  /** The first type argument the class or its interfaces give {@code Repository}, if any. */
  private static Optional<Class<?>> entityType(final Class<?> type) {
    for (final java.lang.reflect.Type implemented : type.getGenericInterfaces()) {
      final Class<?> raw = implemented instanceof ParameterizedType
          ? (Class<?>) ((ParameterizedType) implemented).getRawType()
          : (Class<?>) implemented;
      if (implemented instanceof ParameterizedType && isRepository(raw)
          && ((ParameterizedType) implemented).getActualTypeArguments()[0] instanceof Class) {
        return Optional.of((Class<?>) ((ParameterizedType) implemented).getActualTypeArguments()[0]);
      }
      final Optional<Class<?>> inherited = entityType(raw);
      if (inherited.isPresent()) {
        return inherited;
      }
    }
    return Optional.empty();
  }

  private static boolean isRepository(final Class<?> type) {
    if (type.getName().equals(REPOSITORY)) {
      return true;
    }
    for (final Class<?> implemented : type.getInterfaces()) {
      if (isRepository(implemented)) {
        return true;
      }
    }
    return false;
  }
}
