package com.zalviren.tir.steps;

import com.zalviren.tir.steps.model.Step;

/** A step whose value is that of another step, seen differently, such as a cast. */
public interface DelegatingStep {

  Step getDelegate();
}
