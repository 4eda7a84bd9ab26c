/*
 * Pairs a resolved argument expression with whether its controller parameter is required.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.tir.expr.nodes.Expression;

public final class ParamBinding {
  
  public final Expression value;
  public final boolean required;

  public ParamBinding(Expression value, boolean required) {
    this.value = value;
    this.required = required;
  }
}
