/*
 * Walks a class and then each of its superclasses by following getSuperclass until it returns
 * null. forClass wraps this in an Iterable so that each for-each loop gets a fresh iterator, and
 * stream exposes the same walk as a sequential stream.
 */
package com.zalviren.cover.commons.reflect;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Utility to easily traverse all superclasses of a class. */
public class SuperclassIterator implements Iterator<Class<?>> {

  /** Current class to return. */
  private Class<?> current;

  /** Construct the iterator. */
  public SuperclassIterator(Class<?> aClass) {
    current = aClass;
  }

  public static Iterable<Class<?>> forClass(Class<?> aClass) {
    return () -> new SuperclassIterator(aClass);
  }

  @Override
  public boolean hasNext() {
    return current != null;
  }

  @Override
  public Class<?> next() {
    if (current == null) {
      throw new NoSuchElementException();
    }

    Class<?> returnValue = current;
    // getSuperclass returns null for Object, interfaces and primitives, so an interface or
    // primitive yields only itself and the walk ends.
    current = current.getSuperclass();

    return returnValue;
  }

  public Spliterator<Class<?>> spliterator() {
    return Spliterators.spliteratorUnknownSize(
        this,
        Spliterator.DISTINCT | Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED);
  }

  public Stream<Class<?>> stream() {
    return StreamSupport.stream(spliterator(), false);
  }
}
