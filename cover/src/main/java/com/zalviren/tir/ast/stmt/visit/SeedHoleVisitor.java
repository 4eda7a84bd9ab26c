package com.zalviren.tir.ast.stmt.visit;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.executable.Term;

/** Fills the holes the seed's value fits with the seed's value, the others with defaults. */
public class SeedHoleVisitor extends DefaultHoleVisitor {

  private final Node seed;

  public SeedHoleVisitor(final Node seed) {
    this.seed = seed;
  }

  @Override
  public Expression fill(final TestWriter writer, final Term type, final int index) {
    return type.boxed().getJavaClass().isAssignableFrom(seed.type().boxed().getJavaClass())
        ? seed
        : super.fill(writer, type, index);
  }
}
