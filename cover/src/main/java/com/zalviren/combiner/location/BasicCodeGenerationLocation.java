/*
 * Fixed slots where generated code can go, serialized by Jackson under the names given in the
 * JsonProperty annotations. Each constant grounds to itself and carries the invalid NONE position.
 */
package com.zalviren.combiner.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Basic locations where generated code can be inserted. These locations have no relative
 * position.
 */
@JsonTypeName("BasicCodeGenerationLocation")
public enum BasicCodeGenerationLocation implements CodeGenerationLocation {

  @JsonProperty("test_method")
  TEST_METHOD,

  @JsonProperty("helper_method")
  HELPER_METHOD,

  @JsonProperty("class_annotation")
  CLASS_ANNOTATION,

  @JsonProperty("class")
  CLASS,

  @JsonProperty("superclass")
  SUPERCLASS,

  @JsonProperty("field")
  FIELD,
  ;

  /**
   * Returns the constant itself, so code can handle basic and pre-existing locations through this
   * one accessor.
   */
  @Override
  public final BasicCodeGenerationLocation getUnderlyingLocation() {
    return this;
  }

  @Override
  public final SourcePosition getRelativePosition() {
    // NONE is (-1, -1), which fails isValid.
    return SourcePosition.NONE;
  }
}
