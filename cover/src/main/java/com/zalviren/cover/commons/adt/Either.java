/*
 * Holds at most one of two values, left or right, with null marking the absent side. Factories
 * build one-sided instances. Callers test a side through the Optional accessors before calling the
 * getters, because the getters check presence only by assertion.
 */
package com.zalviren.cover.commons.adt;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A disjunction type representing at most one of two values.
 *
 * @param <Left> the left type parameter.
 * @param <Right> the right type parameter.
 */
public class Either<Left, Right> {

  private final @Nullable Left left;
  private final @Nullable Right right;

  protected Either(@Nullable Left left, @Nullable Right right) {
    this.left = left;
    this.right = right;
    // Both sides may be null, so an instance with neither side can exist; ofLeft(null) produces
    // one.
    assert left == null || right == null : "'Either' type must set no more than one of left or right";
  }

  public static <L, R> Either<L, R> ofLeft(L left) {
    return new Either<>(left, null);
  }

  public static <L, R> Either<L, R> ofRight(R right) {
    return new Either<>(null, right);
  }

  public final Optional<Left> optionalLeft() {
    return Optional.ofNullable(left);
  }

  /**
   * Precondition: left is present. With assertions disabled, a missing left is returned as null.
   */
  public final Left getLeft() {
    assert left != null : "Called Either.left() without checking left was present";
    return left;
  }

  public final Right getRight() {
    assert right != null : "Called Either.right() without checking right was present";
    return right;
  }

  public final Optional<Right> optionalRight() {
    return Optional.ofNullable(right);
  }

  @Override
  public String toString() {
    // Left is reported first; the assertion below then catches an instance that has neither side.
    if (left != null) {
      return "has left: " + left;
    }

    assert right != null : "right expected non-null";
    return "has right: " + right;
  }
}
