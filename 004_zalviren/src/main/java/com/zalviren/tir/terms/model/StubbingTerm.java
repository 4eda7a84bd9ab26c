package com.zalviren.tir.terms.model;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that stubs a mock. */
public interface StubbingTerm extends Expression {
}
