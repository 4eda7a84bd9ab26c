package com.zalviren.tir.ir.statement;

import com.zalviren.tir.steps.core.TestStep;
import com.zalviren.tir.term.executable.Term;

/** A statement of a test body. Every step is one. */
public interface Statement extends TestStep {

  /** The type of the value the statement computes; void for a statement without a value. */
  Term getType();
}
