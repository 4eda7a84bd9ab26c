package com.zalviren.tir.steps.statements;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

/** A step that puts a bean into the test class through a call of the bean's method. */
public abstract class BeanInjection extends Step {

  protected BeanInjection(final TypeInfo type) {
    super(type);
  }

  /** The call step the bean is injected for. */
  public abstract Step getCallStep();

  /** The method of the bean that the call uses. */
  public abstract MethodRef getLiteral();
}
