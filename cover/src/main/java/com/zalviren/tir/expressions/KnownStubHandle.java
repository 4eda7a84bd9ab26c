package com.zalviren.tir.expressions;

import com.zalviren.tir.expressions.nodes.ExpressionNode;

/** A literal value of a known type, such as an enum constant's name. */
public interface KnownStubHandle extends ExpressionNode {
}
