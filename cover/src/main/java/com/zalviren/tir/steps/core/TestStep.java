package com.zalviren.tir.steps.core;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.types.model.core.TypeModel;

/** A step of a test case, as the ordering and naming passes of the source writer see it. */
public interface TestStep {

  /** Has the visitor write the code of this step. */
  Object generateCode(StepVisitor visitor);

  /** The type of the value the step computes; void for a statement. */
  TypeModel getType();

  /** Whether the step changes the state of a value it uses, such as a field write. */
  boolean isMutating();

  /** Whether the step must keep its place relative to other steps with effects. */
  boolean needsOrdering();

  /**
   * Registers the classes the code of the step names: the class of its value with the classes of
   * its type arguments, and the class declaring the method or constructor it calls.
   */
  default void collectImports(final com.zalviren.tir2jdt.ImportCollector imports) {
    final java.util.Deque<com.zalviren.tir.term.executable.Term> types = new java.util.ArrayDeque<>();
    types.add((com.zalviren.tir.term.executable.Term) getType());
    while (!types.isEmpty()) {
      final com.zalviren.tir.term.executable.Term type = types.pop();
      type.findJavaClass().ifPresent(imports::addClass);
      java.util.Collections.addAll(types, type.getTypeArguments());
      if (type.getComponentType() != null) {
        types.add(type.getComponentType());
      }
    }
    if (this instanceof com.zalviren.tir.model.code.ops.MemberElement) {
      imports.addClass(((com.zalviren.tir.model.code.ops.MemberElement) this).getDeclaringClass());
    }
  }
}
