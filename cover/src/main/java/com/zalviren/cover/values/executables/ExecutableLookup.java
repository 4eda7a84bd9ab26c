package com.zalviren.cover.values.executables;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionException;

import java.lang.reflect.Executable;
import java.util.Optional;

/**
 * Finds the method or constructor that an identifier names, as a class loader sees it.
 */
public final class ExecutableLookup {
  private ExecutableLookup() {}

  /** The executable, or empty when its class or the executable cannot be loaded. */
  public static Optional<Executable> find(final MethodIdentifier method, final ClassLoader loader) {
    try {
      return Optional.ofNullable(method.toExecutable(loader));
    } catch (ReflectionException | LinkageError e) {
      return Optional.empty();
    }
  }
}
