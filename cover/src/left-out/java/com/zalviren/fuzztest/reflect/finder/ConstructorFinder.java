/*
 * Picks the constructors a fuzz generator may call to build a given type. A fixed table for a few
 * JDK classes is checked first, and its lists are returned as they are, without the name filter,
 * the accessibility check or maxCount. For any other class, the declared constructors are read
 * reflectively. They are then passed to Selector.select together with an acceptance predicate and
 * maxCount. The index, the limit and the namespace given at construction are reused by every call
 * to findConstructors.
 */
package com.zalviren.fuzztest.reflect.finder;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.util.ClassNameFilter;
import com.zalviren.fuzztest.selection.Selector;
import com.zalviren.index.ClassIndex;
import com.zalviren.reflection.Reflection;
import com.zalviren.tir.types.TypeInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.rmi.server.UID;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.stream.Stream;

import org.slf4j.Logger;

public final class ConstructorFinder {

  private static final Logger LOGGER = LoggerFactory.getLogger(MethodFinder.class);

  // Fixed constructors to use for some well-known JDK classes
  private static final Map<Class<?>, List<Constructor<?>>> knownConstructors;

  static {
    // The table is built in a mutable map and wrapped read-only at the end, so it can't be changed
    // after class initialisation.
    final Map<Class<?>, List<Constructor<?>>> map = new HashMap<>();

    map.put(ByteArrayInputStream.class, Arrays.asList(
      Reflection.getConstructor(ByteArrayInputStream.class, byte[].class)));

    map.put(Date.class, Arrays.asList(
      Reflection.getConstructor(Date.class, long.class)));

    // UID and GregorianCalendar map to several constructors, and the whole list is returned for
    // each of them.
    map.put(UID.class, Arrays.asList(
      Reflection.getConstructor(UID.class, short.class),
      Reflection.getConstructor(UID.class, int.class, long.class, short.class)));

    map.put(GregorianCalendar.class, Arrays.asList(
      Reflection.getConstructor(GregorianCalendar.class, int.class, int.class, int.class),
      Reflection.getConstructor(GregorianCalendar.class, int.class, int.class, int.class, int.class, int.class),
      Reflection.getConstructor(GregorianCalendar.class, int.class, int.class, int.class, int.class, int.class, int.class)));

    map.put(SplittableRandom.class, Arrays.asList(
        Reflection.getConstructor(SplittableRandom.class, long.class)));

    knownConstructors = Collections.unmodifiableMap(map);
  }

  private final ClassIndex resolver;

  private final int maxCount;

  private final Selector filters;

  private final String namespace;

  public ConstructorFinder(ClassIndex resolver, int maxCount, Selector filters, String namespace) {
    this.resolver = resolver;
    this.maxCount = maxCount;
    this.filters = filters;
    this.namespace = namespace;
  }

  public final List<Constructor<?>> findConstructors(TypeInfo type) {
    Class clazz = type.getJavaClass();
    List<Constructor<?>> constructors = knownConstructors.get(clazz);
    if (constructors != null) {
      return constructors;
    }
    Constructor[] decl;
    try {
      // getDeclaredConstructors also returns non-public constructors; the resolver.isAccessible
      // check below decides which of them count. On failure the empty array leaves no candidates,
      // so the search does not throw.
      decl = clazz.getDeclaredConstructors();
    } catch (Throwable e) {
      // will also catch instances of java.lang.NoClassDefFoundError
      decl = new Constructor[0];
    }
    return Selector.select(decl, (c) -> {
      // A constructor qualifies only if its class name and every parameter type name pass
      // ClassNameFilter and the index reports it accessible from namespace. A no-argument
      // constructor passes the parameter check, because allMatch on an empty stream is true.
      return ClassNameFilter.isAllowed(clazz.getName()) && (c.getParameterTypes() == null ||
        Stream.of(c.getParameterTypes()).allMatch((param) -> {
          return ClassNameFilter.isAllowed(param.getName());
        })) && resolver.isAccessible(c, namespace);
    }, maxCount);
  }
}
