package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer the input rules write a value with, to build it into a code block. */
public class ExpressionBuilder extends TestWriter {

  protected ExpressionBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static ExpressionBuilder create(final ClassLoaderTypes types) {
    return new ExpressionBuilder(types);
  }

  /** The steps written and the value, which they compute. */
  public CodeBlock build(final Expression value) {
    return new CodeBlock(collect(value), value);
  }
}
