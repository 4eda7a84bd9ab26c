package com.zalviren.tir.terms.model.nodes;

import com.zalviren.tir.types.model.core.TypeModel;

/** A class type, as the type terms name it. */
public interface ClassTerm extends TypeModel {

  /** The class of the type. */
  Class<?> getType();
}
