package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer a rule writes the steps of a value with, to build them into a code block. */
public class CodeBlockWriter extends TestWriter {

  protected CodeBlockWriter(final ClassLoaderTypes types) {
    super(types);
  }

  public static CodeBlockWriter create(final ClassLoaderTypes types) {
    return new CodeBlockWriter(types);
  }

  /** The steps written and the root, which they compute. */
  public CodeBlock build(final Expression root) {
    return new CodeBlock(collect(root), root);
  }
}
