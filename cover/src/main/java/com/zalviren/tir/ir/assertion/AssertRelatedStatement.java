package com.zalviren.tir.ir.assertion;

import com.zalviren.tir.ir.statement.Statement;

/** A statement that belongs to an assertion about the value of another statement. */
public interface AssertRelatedStatement extends Statement {

  /** The statement whose value the assertion is about. */
  Statement getOrigin();
}
