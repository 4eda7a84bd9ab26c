package com.zalviren.combiner.combine;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.shaded.com.github.javaparser.ast.DataKey;

/** Keys of the data that the combiner attaches to parsed nodes. */
final class DataKeys {

  /** The method group that a parsed test or helper method was written for. */
  static final DataKey<MethodGroup> METHOD_GROUP = new DataKey<MethodGroup>() {};

  private DataKeys() {}
}
