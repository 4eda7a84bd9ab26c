package com.zalviren.tir.step;

import com.zalviren.tir.step.FrameworkStep;

/** A step that checks a bean of a Spring context. */
public interface SpringVerificationStep extends FrameworkStep {

  /** The name of the bean checked. */
  String getBeanName();
}
