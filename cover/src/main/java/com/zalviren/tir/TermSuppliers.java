package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.core.Term;

import java.util.function.Supplier;

/** Makes the terms seeds supply. */
public final class TermSuppliers {

  private TermSuppliers() {
  }

  /** Supplies the term of the expression alone, made anew for each use. */
  public static Supplier<Term> supply(final Expression expression) {
    return () -> Term.of(expression);
  }
}
