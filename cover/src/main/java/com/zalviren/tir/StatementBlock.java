package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** Statements to add to a test together; their value is the last of them. */
public class StatementBlock extends ModelFragment {

  public StatementBlock(final List<? extends Expression> statements) {
    super(statements, statements.get(statements.size() - 1));
  }
}
