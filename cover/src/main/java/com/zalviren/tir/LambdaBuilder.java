package com.zalviren.tir;

import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.step.MethodReferenceStep;

/** The writer of a lambda value: the object a method is called on, and the call. */
public class LambdaBuilder extends TestWriter {

  protected LambdaBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static LambdaBuilder create(final ClassLoaderTypes types) {
    return new LambdaBuilder(types);
  }

  /** Writes the object, or the steps of its term. */
  public void addObject(final Expression object) {
    include(object);
  }

  /** Writes the call. */
  public void addCall(final Expression call) {
    include(call);
  }

  /**
   * The steps written, with the call as their value. A method reference made by reference to its
   * receiver is called on the written step with that reference.
   */
  public LambdaValue build(final CallExpression call) {
    if (call instanceof MethodReferenceStep) {
      final MethodReferenceStep reference = (MethodReferenceStep) call;
      if (reference.receiver() == null && reference.receiverReference() != null) {
        resolve((Expression.Reference) reference.receiverReference()).ifPresent(reference::setReceiver);
      }
    }
    return new LambdaValue(collect(call), call);
  }
}
