package com.zalviren.cover.ris.resolution;

import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;

/**
 * Resolves the types of steps and of method invocation steps.
 */
public interface StepResolver {
  /**
   * Type of the value a step produces.
   */
  ClassRef resolveValue(Expr resolve);

  /**
   * Invocation of the step's method, with receiver and parameter types.
   */
  Invocation resolveMethod(MethodInvocationExpr resolve);
}
