package com.zalviren.tir.steps.base;

import com.zalviren.tir.steps.model.Step;

/** A step that wraps the value of another step, such as a cast. */
public interface WrapperStep {

  Step getWrapped();
}
