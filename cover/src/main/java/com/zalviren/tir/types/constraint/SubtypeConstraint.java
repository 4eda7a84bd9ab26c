package com.zalviren.tir.types.constraint;

import com.zalviren.tir.term.executable.Term;

/** The first term is a subtype of the second. */
public class SubtypeConstraint extends Constraint {

  public SubtypeConstraint(final Term subtype, final Term supertype) {
    super(subtype, supertype);
  }

  @Override
  boolean reduce(final ConstraintSolver.State state) {
    return state.subtype(getLeft(), getRight());
  }

  @Override
  public String toString() {
    return getLeft() + " <: " + getRight();
  }
}
