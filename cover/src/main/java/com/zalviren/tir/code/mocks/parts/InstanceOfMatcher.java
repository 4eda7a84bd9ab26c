package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.types.model.core.TypeModel;

/** Accepts any instance of a type, and null if so set; used for varargs parameters. */
public class InstanceOfMatcher implements ArgumentMatcher {

  public final TypeModel type;
  public final boolean matchesNull;
  /** For an array type: whether only arrays without elements are accepted. */
  public final boolean arrayHasNoItems;

  public InstanceOfMatcher(final TypeModel type, final boolean matchesNull,
      final boolean arrayHasNoItems) {
    this.type = type;
    this.matchesNull = matchesNull;
    this.arrayHasNoItems = arrayHasNoItems;
  }

  @Override
  public <R> R accept(final ArgumentMatcherVisitor<R> visitor) {
    return visitor.convertVarargs(this);
  }

  @Override
  public TypeModel type() {
    return type;
  }

  @Override
  public String toString() {
    return "isA(" + type + (matchesNull ? ", or null" : "") + ")";
  }
}
