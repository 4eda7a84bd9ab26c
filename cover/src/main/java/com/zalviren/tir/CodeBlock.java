package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** The steps a rule writes for a value, with the value. */
public class CodeBlock extends ModelFragment {

  public CodeBlock(final List<?> statements, final Expression result) {
    super(statements, result);
  }

  /** The steps, as elements of code. */
  public java.util.List<com.zalviren.tir.model.code.ops.CodeElement> elements() {
    return java.util.Collections.unmodifiableList(statements());
  }
}
