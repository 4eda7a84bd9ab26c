package com.zalviren.tir.types.constraint;

import com.zalviren.tir.term.executable.Term;

/** The two terms are the same type. */
public class EqualityConstraint extends Constraint {

  public EqualityConstraint(final Term first, final Term second) {
    super(first, second);
  }

  @Override
  boolean reduce(final ConstraintSolver.State state) {
    return state.equal(getLeft(), getRight());
  }

  @Override
  public String toString() {
    return getLeft() + " = " + getRight();
  }
}
