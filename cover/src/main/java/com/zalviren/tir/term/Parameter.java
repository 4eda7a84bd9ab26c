package com.zalviren.tir.term;

import com.zalviren.tir.expr.nodes.Expression;

/** A parameter of a lambda of a test: a value the test does not compute itself. */
public interface Parameter extends Expression {
}
