package com.zalviren.testability.filter.matcher;

import com.zalviren.cover.commons.reflect.MethodHandle;

import java.util.function.Predicate;

/**
 * Interface allowing some key reflective properties to be used as the input to the filter.
 */
public interface ReflectMatcher extends Predicate<MethodHandle> {

  /** Decide whether the given method matches. */
  boolean accepts(MethodHandle m);

  /**
   * Provide whether a given method should be accepted.
   *
   * @param m The MethodHandle to be tested for acceptance
   * @return {@code true} if the method is accepted by this predicate
   */
  default boolean acceptsReflection(MethodHandle m) {
    // test delegates here and this delegates to accepts, so implementations only need accepts.
    // Overriding either default changes what filters see.
    return accepts(m);
  }

  /**
   * Provide whether a given method should be accepted.
   *
   * @param m The MethodHandle to be tested for acceptance
   * @return {@code true} if the method is accepted by this predicate
   */
  @Override
  default boolean test(MethodHandle m) {
    // Lets a matcher serve directly as a Predicate, which is how TestabilityFilter combines its
    // excludes.
    return acceptsReflection(m);
  }
}
