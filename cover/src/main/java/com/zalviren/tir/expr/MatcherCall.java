package com.zalviren.tir.expr;

import com.zalviren.tir.expr.node.InvocationExpression;

/** A call among the steps a test checks. */
public interface MatcherCall extends InvocationExpression {
}
