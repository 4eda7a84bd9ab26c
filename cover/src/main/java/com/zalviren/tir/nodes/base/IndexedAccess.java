package com.zalviren.tir.nodes.base;

import com.zalviren.tir.steps.model.Step;

/** An access of an array element. */
public interface IndexedAccess {

  /** The step whose value is the array. */
  Step getTarget();

  Step getIndex();
}
