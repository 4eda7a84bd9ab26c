package com.zalviren.tir.nodes.arrays;

import com.zalviren.tir.nodes.base.IndexedAccess;
import com.zalviren.tir.steps.model.Step;

/** A store into an array element. */
public interface ArrayElementAssignment extends IndexedAccess {

  /** The step whose value is stored. */
  Step getAssignedValue();
}
