package com.zalviren.tir.ast.stmt.visit;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that arranges what a generated call uses. Every step is one. */
public interface ArrangeStep extends Expression {
}
