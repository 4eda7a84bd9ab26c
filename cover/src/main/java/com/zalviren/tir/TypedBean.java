package com.zalviren.tir;

import com.zalviren.tir.types.signature.model.TypeExpr;

import javax.annotation.Nullable;

/** A bean dependency by the type of its signature, and its name. */
public class TypedBean extends Dependency {

  /** The type, as the bean signature gives it. */
  public final TypeExpr type;

  public TypedBean(final TypeExpr type, @Nullable final String beanName) {
    super(type, beanName);
    this.type = type;
  }
}
