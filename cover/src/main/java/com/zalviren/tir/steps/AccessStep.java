package com.zalviren.tir.steps;

import com.zalviren.tir.steps.model.Step;

/** A read of a member of the value of another step. */
public interface AccessStep {

  /** The step whose member is read. */
  Step getTarget();

  /** Whether the read must stay where it is rather than be inlined where it is used. */
  boolean isPinned();
}
