package com.zalviren.tir.ir.statement;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.core.TestStep;
import com.zalviren.tir.term.executable.Term;

/** A statement of a test body. Every step is one. */
public interface Statement extends TestStep, Expression {

  /** The type of the value the statement computes; void for a statement without a value. */
  Term getType();

  /** Whether the statement was rejected; the steps of the model are statements the writers accepted. */
  default boolean isRejected() {
    return false;
  }

  /** The value of the statement: the statement itself. */
  default com.zalviren.tir.term.core.Term handle() {
    return (com.zalviren.tir.term.core.Term) this;
  }
}
