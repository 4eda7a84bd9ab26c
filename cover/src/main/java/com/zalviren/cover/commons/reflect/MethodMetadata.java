/*
 * Holds a method's modifier flags and whether it is a main method, with both fields skipped by
 * Jackson.
 */
package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Useful metadata about a java method
 */
public class MethodMetadata {
  @JsonIgnore 
  public final Modifiers modifiers;

  @JsonIgnore 
  public final boolean isMainMethod;

  /**
   * Default with no modifier bits and no main method.
   */
  @JsonIgnore 
  public static final MethodMetadata NO_METADATA =
    new MethodMetadata(Modifiers.NO_MODIFIERS, false);

  public MethodMetadata(Modifiers modifiers, boolean isMainMethod) {
    this.modifiers = modifiers;
    this.isMainMethod = isMainMethod;
  }
}
