package com.zalviren.tir.model.code.ops;

import com.zalviren.tir.expr.nodes.Expression;

/** An element of a block of code. Every step is one. */
public interface CodeElement extends Expression {
}
