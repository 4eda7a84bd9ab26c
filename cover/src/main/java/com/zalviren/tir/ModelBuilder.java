package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer the rule parser writes the value of a rule with. */
public class ModelBuilder extends TestWriter {

  protected ModelBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static ModelBuilder create(final ClassLoaderTypes types) {
    return new ModelBuilder(types);
  }

  /** The steps written and the value, which they compute, as the block a rule copies. */
  public CodeBlock toFragment(final Expression value) {
    return new CodeBlock(collect(value), value);
  }
}
