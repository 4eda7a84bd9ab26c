package com.zalviren.tir.model.type.node;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

/** The type of a bean or field in the Spring bean model. Every type term is one. */
public interface TypeElement extends TypeModel {

  /** The type itself, as a node of the bean model. */
  Term getTypeNode();

  boolean isArray();
}
