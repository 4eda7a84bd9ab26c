package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expressions.nodes.ExpressionNode;

import java.util.Set;

/** An expression as the value translators of the fuzz engine build it. Every step is one. */
public interface TirExpression extends ExpressionNode {

  /** The steps the expression consists of: itself and every step it uses. */
  Set<? extends Expression> getParts();

  /** The node of the test model the expression is: itself. */
  default TirExpression getNode() {
    return this;
  }
}
