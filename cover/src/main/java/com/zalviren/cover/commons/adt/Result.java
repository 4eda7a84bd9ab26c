package com.zalviren.cover.commons.adt;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * type alias for Either that deliberately indicates success/failure and not just e.g. a choice of
 * two APIs.
 *
 * @param <Value> the value type parameter. Representing the result of a successful invocation.
 * @param <Error> the error type parameter. Representing a failure of the invocation.
 */
public class Result<Value, Error> extends Either<Value, Error> {
  /**
   * Private, so only ofValue and ofError create instances. The value is the left side and the
   * error is the right side.
   */
  private Result(@Nullable Value left, @Nullable Error right) {
    super(left, right);
  }

  public static <V, E> Result<V, E> ofValue(V value) {
    // A null argument leaves the value side absent.
    return new Result<>(value, null);
  }

  public static <V, E> Result<V, E> ofError(E error) {
    return new Result<>(null, error);
  }

  public Optional<Value> optionalValue() {
    return optionalLeft();
  }

  @Override
  public String toString() {
    // A present value takes precedence over the error in the description.
    if (optionalLeft().isPresent()) {
      return "has value: " + getLeft();
    }

    assert optionalRight().isPresent() : "error expected non-null";
    return "has error: " + getRight();
  }
}
