package com.zalviren.tir.ast.stmt;

import com.zalviren.tir.expr.nodes.Expression;

/** A node of a generated test body. Every step is one. */
public interface Node extends Expression {

  /** Checks the node's type term is well-formed before use and returns the node. */
  default Node prepare() {
    type().prepare();
    return this;
  }
}
