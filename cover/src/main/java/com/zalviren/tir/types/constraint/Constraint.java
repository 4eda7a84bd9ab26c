package com.zalviren.tir.types.constraint;

import com.zalviren.tir.term.executable.Term;

import java.util.Objects;

/** A relation between two type terms that a {@link ConstraintSolver} makes hold. */
public abstract class Constraint {

  private final Term left;
  private final Term right;

  Constraint(final Term left, final Term right) {
    this.left = Objects.requireNonNull(left);
    this.right = Objects.requireNonNull(right);
  }

  public final Term getLeft() {
    return left;
  }

  public final Term getRight() {
    return right;
  }

  /** Adds what this constraint demands to the solver state; false if it cannot hold. */
  abstract boolean reduce(ConstraintSolver.State state);

  @Override
  public boolean equals(final Object other) {
    return other != null && other.getClass() == getClass()
        && left.equals(((Constraint) other).left) && right.equals(((Constraint) other).right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), left, right);
  }
}
