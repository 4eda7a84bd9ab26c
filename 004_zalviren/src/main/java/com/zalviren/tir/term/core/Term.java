package com.zalviren.tir.term.core;

import com.zalviren.tir.expr.nodes.Expression;

/** A step as the fuzz engine's candidate terms see it. Every step is one. */
public interface Term extends Expression {
}
