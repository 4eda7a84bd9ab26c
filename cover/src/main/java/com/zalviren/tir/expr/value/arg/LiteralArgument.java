package com.zalviren.tir.expr.value.arg;

import com.zalviren.tir.expr.CookieHandle;

/** An argument whose value is a literal. */
public class LiteralArgument extends ExpressionArgument {

  public LiteralArgument(final CookieHandle literal) {
    super(literal);
  }
}
