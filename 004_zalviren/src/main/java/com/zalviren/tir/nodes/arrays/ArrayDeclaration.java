package com.zalviren.tir.nodes.arrays;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.Term;

/** An array made with a length, such as {@code new int[n]}. */
public interface ArrayDeclaration {

  /** The step whose value is the length. */
  Step getSize();

  Term getType();
}
