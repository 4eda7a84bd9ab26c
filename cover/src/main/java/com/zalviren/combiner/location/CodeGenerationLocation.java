package com.zalviren.combiner.location;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A location where the new code should be inserted into an existing class */
@JsonSubTypes({
  // Values are wrapped in an object keyed by the type name. For example,
  // {"BasicCodeGenerationLocation": "class"} reads as CLASS.
  @JsonSubTypes.Type(BasicCodeGenerationLocation.class),
  @JsonSubTypes.Type(PreExistingCodeGenerationLocation.class),
})
@JsonTypeInfo(
    defaultImpl = BasicCodeGenerationLocation.class,
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.WRAPPER_OBJECT)
public interface CodeGenerationLocation {

  /** Unambiguous location that can be used to ground the code generation. */
  BasicCodeGenerationLocation getUnderlyingLocation();

  /** Relative position of something that already exists in a file. */
  SourcePosition getRelativePosition();
}
