package com.zalviren.tir.steps;

import com.zalviren.tir.steps.model.Step;

/** A call of an instance method. */
public interface InstanceMethodStep {

  Step receiver();
}
