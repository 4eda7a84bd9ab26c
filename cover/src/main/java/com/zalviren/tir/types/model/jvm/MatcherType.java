package com.zalviren.tir.types.model.jvm;

import com.zalviren.tir.types.model.core.TypeModel;

/** A class type, as the request matchers name it. */
public interface MatcherType extends TypeModel {

  /** The internal name of the class, such as {@code java/lang/String}. */
  String getDescriptor();
}
