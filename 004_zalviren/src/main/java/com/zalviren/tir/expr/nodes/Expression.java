package com.zalviren.tir.expr.nodes;

import com.zalviren.tir.term.executable.Term;

/** An expression of a test: a step, as the fuzz engine builds and rewrites it. Every step is one. */
public interface Expression {

  /** The type of the value. */
  Term type();

  /** Same as {@link #type()}. */
  Term getType();
}
