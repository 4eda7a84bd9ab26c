package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer the test generator writes single statements with. */
public class StatementBuilder extends TestWriter {

  protected StatementBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static StatementBuilder create(final ClassLoaderTypes types) {
    return new StatementBuilder(types);
  }

  /** The value as an expression that can be handed on: itself. */
  public TirExpression toExpression(final Expression value) {
    return (TirExpression) value;
  }
}
