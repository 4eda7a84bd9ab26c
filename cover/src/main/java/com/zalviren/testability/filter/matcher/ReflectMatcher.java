package com.zalviren.testability.filter.matcher;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.function.Predicate;

/**
 * Interface allowing some key reflective properties to be used as the input to the filter.
 */
public interface ReflectMatcher extends Predicate<MethodIdentifier> {

  /** Decide whether the given method matches. */
  boolean accepts(MethodIdentifier m);

  /**
   * Provide whether a given method should be accepted.
   *
   * @param m The MethodIdentifier to be tested for acceptance
   * @return {@code true} if the method is accepted by this predicate
   */
  default boolean acceptsReflection(MethodIdentifier m) {
    // test delegates here and this delegates to accepts, so implementations only need accepts.
    // Overriding either default changes what filters see.
    return accepts(m);
  }

  /**
   * Provide whether a given method should be accepted.
   *
   * @param m The MethodIdentifier to be tested for acceptance
   * @return {@code true} if the method is accepted by this predicate
   */
  @Override
  default boolean test(MethodIdentifier m) {
    // Lets a matcher serve directly as a Predicate, which is how TestabilityFilter combines its
    // excludes.
    return acceptsReflection(m);
  }
}
