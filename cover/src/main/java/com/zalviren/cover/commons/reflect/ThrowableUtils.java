package com.zalviren.cover.commons.reflect;

import java.util.Optional;

import javax.annotation.Nullable;

public final class ThrowableUtils {

  private ThrowableUtils() {
    throw new AssertionError("Don't construct instances of this class!");
  }

  /**
   * Check whether a given class explicitly threw a given exception
   *
   * @param className example `sun.misc.Unsafe`
   * @param throwable the throwable whose stack trace is checked
   * @return true if its classname is on the top of the stack
   */
  public static boolean explicitlyThrew(String className, Throwable throwable) {
    // Only the top frame is checked, so a throw from a helper called by className does not count.
    // An empty trace gives false.
    if (throwable.getStackTrace() == null) {
      return false;
    }

    return (throwable.getStackTrace().length > 0
        && throwable.getStackTrace()[0].getClassName().equals(className));
  }

  /**
   * Find a specific type of throwable in a chain of causes.
   *
   * @param haystackThrowable head of the causal chain to search
   * @param needleThrowable the results type to search for In the chain
   * @return Optional with the found throwable the causal chain
   */
  public static <T extends Throwable> Optional<T> findInCauses(
      final @Nullable Throwable haystackThrowable, final Class<T> needleThrowable) {
    if (haystackThrowable == null) {
      return Optional.empty();
    }

    Throwable t = haystackThrowable;
    do {
      // isAssignableFrom lets subclasses of needleThrowable match; the match nearest the head of
      // the chain wins.
      if (needleThrowable.isAssignableFrom(t.getClass())) {
        return Optional.of(needleThrowable.cast(t));
      }
      try {
        t = t.getCause();
      } catch (Throwable ignored) {
        // A misbehaving getCause() ends the search
        return Optional.empty();
      }
    } while (t != null);

    return Optional.empty();
  }
}
