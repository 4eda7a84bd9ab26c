package com.zalviren.tir.nodes.arrays;

import com.zalviren.tir.nodes.base.TirNode;
import com.zalviren.tir.steps.model.Step;

/** An array made with a length, such as {@code new int[n]}. */
public interface ArrayDeclaration extends TirNode {

  /** The step whose value is the length. */
  Step getSize();
}
