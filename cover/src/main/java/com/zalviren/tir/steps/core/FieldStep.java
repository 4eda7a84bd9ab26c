package com.zalviren.tir.steps.core;

import com.zalviren.tir.steps.model.Step;

/** A step that reads or writes a field of the value of another step. */
public interface FieldStep {

  /** The step whose field is used. */
  Step getOwner();
}
