package com.zalviren.index;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * What the index knows of one class of the code under test: where it stands among the types of
 * that code.
 */
public final class ClassIndex {
  private final Class<?> type;
  private final MethodIndex index;

  ClassIndex(final Class<?> type, final MethodIndex index) {
    this.type = type;
    this.index = index;
  }

  /** Whether this class is the given type or one of its subtypes. */
  public boolean isSubtypeOf(final Class<?> other) {
    return other.isAssignableFrom(type);
  }

  /** The concrete subtypes of the given type in the code under test, those of this class's package first. */
  public List<Class<?>> subtypesOf(final Class<?> other) {
    return index.subtypesOf(other.getName(), type.getPackage() == null ? "" : type.getPackage().getName())
        .stream()
        .map(candidate -> index.load(candidate.methodId.getClassName()))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }
}
