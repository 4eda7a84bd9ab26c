package com.zalviren.cover.message.refactoring;

/** Base class for primitive refactoring operations. */
public abstract class RefactoringPrimitive {

  /** Accept a visitor. */
  public abstract <T> T accept(PrimitiveVisitor<T> visitor);
}
