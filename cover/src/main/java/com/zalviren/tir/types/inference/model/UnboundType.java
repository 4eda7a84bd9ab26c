package com.zalviren.tir.types.inference.model;

/** What no type variable is bound to: a variable bound to it is left open by the constraints. */
public final class UnboundType {

  public static final UnboundType INSTANCE = new UnboundType();

  private UnboundType() {
  }
}
