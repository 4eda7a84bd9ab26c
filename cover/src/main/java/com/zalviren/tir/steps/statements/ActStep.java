package com.zalviren.tir.steps.statements;

import com.zalviren.tir.steps.core.MethodStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeInfo;

import java.util.List;

/**
 * A step that calls a method or constructor with argument steps: what a test acts by. The act of
 * a test is one of these, and the method it calls is what the test is written for.
 */
public abstract class ActStep extends Step implements MethodStep {

  protected ActStep(final TypeInfo type) {
    super(type);
  }

  public abstract ExecutableTerm getMethodRef();

  public abstract ExecutableTerm getMethod();

  public abstract <S> List<S> getArguments();

  /** The method under test when this step is the act: the one it calls. */
  public final ExecutableTerm getTarget() {
    return getMethodRef();
  }
}
