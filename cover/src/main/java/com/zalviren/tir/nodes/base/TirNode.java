package com.zalviren.tir.nodes.base;

import com.zalviren.tir.term.executable.Term;

/** A node of the test model. Every step is one. */
public interface TirNode {

  Term getType();
}
