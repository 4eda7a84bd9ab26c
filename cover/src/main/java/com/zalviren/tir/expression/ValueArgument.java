package com.zalviren.tir.expression;

import com.zalviren.tir.expr.nodes.Expression;

/** An argument given for the parameter of a type: the value a call passes there. */
public class ValueArgument {

  private final Class<?> type;
  private final Expression value;

  public ValueArgument(final Class<?> type, final Expression value) {
    this.type = type;
    this.value = value;
  }

  /** The type of the parameter the value is given for. */
  public Class<?> getType() {
    return type;
  }

  public Expression getValue() {
    return value;
  }
}
