package com.zalviren.tir.step.eval;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that the test evaluates only while it is generated, not when it runs. */
public interface EvalStep extends Expression {
}
