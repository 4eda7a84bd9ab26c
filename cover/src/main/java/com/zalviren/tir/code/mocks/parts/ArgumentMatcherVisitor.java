package com.zalviren.tir.code.mocks.parts;

/**
 * Visits the argument matchers of a stubbed or verified call.
 *
 * @param <R> the result of a visit
 */
public interface ArgumentMatcherVisitor<R> {

  /** A matcher of any instance of a type, as used for a varargs parameter. */
  R convertVarargs(InstanceOfMatcher matcher);

  /** A matcher of one value. */
  R convertMatcher(ValueMatcher matcher);

  /** A matcher of any value of a type. */
  R convertTypeMatcher(AnyMatcher matcher);
}
