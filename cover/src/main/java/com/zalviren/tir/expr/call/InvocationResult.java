package com.zalviren.tir.expr.call;

import com.zalviren.tir.expr.nodes.Expression;

/** The value a call writes: the call step. Every call step is one. */
public interface InvocationResult extends Expression {
}
