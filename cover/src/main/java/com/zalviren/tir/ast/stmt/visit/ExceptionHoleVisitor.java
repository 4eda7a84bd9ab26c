package com.zalviren.tir.ast.stmt.visit;

import com.zalviren.tir.ast.stmt.Node;

/**
 * Fills the holes the value that makes the method throw fits with that value, the others with
 * defaults.
 */
public class ExceptionHoleVisitor extends SeedHoleVisitor {

  public ExceptionHoleVisitor(final Node cause) {
    super(cause);
  }
}
