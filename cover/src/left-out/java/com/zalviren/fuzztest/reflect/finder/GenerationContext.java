/*
 * Carries the state of one generation step: nesting depth, an optional name and parent method, an
 * optional flag and the execution engine. deeper and each with-method return a new context and
 * leave the receiver unchanged.
 */
package com.zalviren.fuzztest.reflect.finder;

import com.zalviren.fuzztest.core.runtime.ExecutionEngine;
import com.zalviren.tir.types.MethodRef;

public final class GenerationContext<T> {

  public final int depth;
  public final String name;
  public final MethodRef parentType;
  public final ExecutionEngine<T> type;
  private boolean optional;

  public GenerationContext(final ExecutionEngine<T> type) {
    // A root context starts at depth 0, with no name or parent, and is not optional.
    this(0, null, null, false, type);
  }

  private GenerationContext(final int depth, final String name, final MethodRef parent,
                            final boolean optional, final ExecutionEngine<T> type) {
    this.depth = depth;
    this.name = name;
    this.parentType = parent;
    this.optional = optional;
    this.type = type;
  }

  public final GenerationContext<T> deeper() {
    // Going one level down clears name and parentType, so the child must set them again. The
    // optional flag and the engine carry over.
    return new GenerationContext<T>(depth + 1, null, null, this.optional, type);
  }

  public final GenerationContext<T> withParentType(final MethodRef parent) {
    return new GenerationContext<T>(depth, name, parent, this.optional, type);
  }

  public final GenerationContext<T> withName(final String newName) {
    return new GenerationContext<T>(depth, newName, parentType, this.optional, type);
  }

  public final GenerationContext<T> withOptional(final boolean isOptional) {
    return new GenerationContext<T>(depth, name, parentType, isOptional, type);
  }
}
