package com.zalviren.tir.expr;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

/** A call made on the value of another expression, which comes first in the chain. */
public class ChainedExpression extends MethodCallExpression {

  public ChainedExpression(final ExecutableInvocation method, final Expression original,
      final List<?> arguments) {
    super(method, original, arguments);
  }
}
