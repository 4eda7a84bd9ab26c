package com.zalviren.tir.ast.stmt.visit;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.executable.Term;

/** Fills each hole with the default value of its type: zero, false or null. */
public class DefaultHoleVisitor implements HoleVisitor {

  @Override
  public Expression fill(final TestWriter writer, final Term type, final int index) {
    return writer.defaultValue(type);
  }
}
