package com.zalviren.tir.step.core;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that uses a member of a value: a call or a field access. */
public interface MemberAccessStep extends Expression {

  /** The value whose member is used; null for a static member. */
  com.zalviren.tir.steps.model.Step getReceiver();
}
