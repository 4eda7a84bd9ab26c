package com.zalviren.tir;

import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.Collections;
import java.util.List;

/** A value of a functional interface, with the steps that compute it. */
public class LambdaValue extends ModelFragment {

  public LambdaValue(final List<?> statements, final Expression result) {
    super(statements, result);
  }

  /** The call alone, as a lambda value: a method reference of a static method. */
  public static LambdaValue ofCall(final CallExpression call) {
    return new LambdaValue(Collections.singletonList(call), call);
  }
}
