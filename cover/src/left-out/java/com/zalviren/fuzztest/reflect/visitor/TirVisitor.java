/*
 * Turns each mock action into the matching TIR answer node, so stubbing a method to throw, return,
 * do nothing or call the real method can all be expressed in TIR.
 */
package com.zalviren.fuzztest.reflect.visitor;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.expr.answer.CallRealMethodAnswer;

/**
 * Represents the class that is used to visit various actions in order to return respective TIR objects
 */
public final class TirVisitor implements ActionVisitor {

  @Override
  public final Object visitThrow(final ThrowAction action) {
    // The action's exception and value fields must hold TIR Expressions here; anything else fails
    // the cast with a ClassCastException.
    return new com.zalviren.tir.steps.expr.answer.ThrowAnswer((Expression) action.exception);
  }
  @Override
  public final Object visitReturn(final ReturnAction action) {
    return new com.zalviren.tir.steps.expr.answer.ReturnAnswer((Expression) action.value);
  }
  @Override
  public final Object visitDoNothing(final DoNothingAction action) {
    return new com.zalviren.tir.steps.expr.answer.DoNothingAnswer();
  }
  @Override
  public final Object visitCallRealMethod(final CallRealMethodAction action) {
    return new CallRealMethodAnswer();
  }
}
