/*
 * Finds factory methods that can produce values of a given type. findMethods asks two sources in
 * order. The first is a fixed valueOf(long) for BigDecimal and BigInteger. The second is the first
 * index-reported factory method that loads, passes ClassNameFilter and is accessible from
 * namespace. Each source yields at most one method, so the stream has zero, one or two elements.
 */
package com.zalviren.fuzztest.reflect.finder;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.util.ClassNameFilter;
import com.zalviren.cover.util.StreamUtils;
import com.zalviren.fuzztest.selection.Selector;
import com.zalviren.index.ClassIndex;
import com.zalviren.reflection.MemberRef;
import com.zalviren.reflection.Reflection;
import com.zalviren.tir.types.TypeInfo;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class MethodFinder {

  private static final Logger LOGGER = LoggerFactory.getLogger(MethodFinder.class);

  private final ClassIndex resolver;

  private final int maxCount;

  private final Selector filters;

  private final String namespace;

  public MethodFinder(ClassIndex resolver, int maxCount, Selector filters, String namespace) {
    this.resolver = resolver;
    this.maxCount = maxCount;
    this.filters = filters;
    this.namespace = namespace;
  }

  private Optional<Method> findNumericFactory(TypeInfo type) {
    final List<Class<?>> types = Arrays.asList(BigDecimal.class, BigInteger.class);
    final Class<?> clazz = type.getJavaClass();
    if (!types.contains(clazz)) {
      return Optional.empty();
    }

    // Both classes declare valueOf(long), so a single long argument is enough to produce an
    // instance of either.
    return Optional.of(Reflection.getMethod(clazz, "valueOf", long.class));
  }

  private static Optional<Method> loadMethod(final MemberRef methodRef,
                                             final ClassLoader loader) {
    try {
      // Any exception during resolution becomes an empty result, so one entry that cannot be
      // resolved does not abort the search.
      return Optional.of((Method) methodRef.resolve(loader));
    } catch (Exception ex) {
      return Optional.empty();
    }
  }

  private Optional<Method> findMethod(final TypeInfo type) {
    // TypeInfo.NONE is turned away before any lookup through getJavaClass.
    if (TypeInfo.NONE.equals(type)) {
      return Optional.empty();
    }

    final List<Method> methods = resolver.findFactoryMethods(type.getJavaClass().getName()).stream()
        // TODO: propagate this up? Cache this?
        .flatMap(t -> StreamUtils.stream(loadMethod(t, type.getJavaClass().getClassLoader())))
        .collect(Collectors.toList());

    final List<Method> filteredMethods = Selector
        .select(methods,
            (m) -> ClassNameFilter.isAllowed(m.getDeclaringClass().getName())
                && (m.getParameterTypes() == null || Stream.of(m.getParameterTypes())
                                                           .allMatch(param -> ClassNameFilter.isAllowed(param.getName())))
                && resolver.isAccessible(m, namespace),
            this.maxCount);

    if (filteredMethods.isEmpty()) {
      return Optional.empty();
    }

    // Only the first selected method is kept, even when maxCount allows more.
    return Optional.of(filteredMethods.get(0));
  }

  public final Stream<Method> findMethods(TypeInfo type) {
    return Stream.<Function<TypeInfo, Optional<Method>>>of(this::findNumericFactory, this::findMethod)
        .flatMap(finder -> StreamUtils.stream(finder.apply(type)));
  }
}
