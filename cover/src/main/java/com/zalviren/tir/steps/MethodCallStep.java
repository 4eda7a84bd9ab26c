package com.zalviren.tir.steps;

import com.zalviren.tir.steps.model.Step;

/** A call of an instance method on the value of a receiver step. */
public interface MethodCallStep {

  Step getReceiver();
}
