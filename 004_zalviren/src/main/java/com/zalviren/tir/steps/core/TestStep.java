package com.zalviren.tir.steps.core;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.types.model.core.TypeModel;

/** A step of a test case, as the ordering and naming passes of the source writer see it. */
public interface TestStep {

  /** Has the visitor write the code of this step. */
  Object generateCode(StepVisitor visitor);

  /** The type of the value the step computes; void for a statement. */
  TypeModel getType();

  /** Whether the step changes the state of a value it uses, such as a field write. */
  boolean isMutating();

  /** Whether the step must keep its place relative to other steps with effects. */
  boolean needsOrdering();
}
