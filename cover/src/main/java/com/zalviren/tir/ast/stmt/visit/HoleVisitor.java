package com.zalviren.tir.ast.stmt.visit;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.executable.Term;

/** Fills the holes of a call the writer writes: one value for each parameter. */
public interface HoleVisitor {

  /** The value for the parameter of the type at the index, written by the writer if new. */
  Expression fill(TestWriter writer, Term type, int index);
}
