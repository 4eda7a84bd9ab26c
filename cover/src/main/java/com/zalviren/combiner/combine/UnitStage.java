package com.zalviren.combiner.combine;

import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.Node;

/**
 * A stage of the {@link TestMerger} that works on whole units: it runs on the output unit before
 * printing, and through {@link PassAdapter} it also sees the existing unit and every snippet.
 */
public interface UnitStage {

  /** Looks at the existing unit. */
  default void scan(CompilationUnit unit) {}

  /** Rewrites a snippet in place. */
  default Node transform(Node node) {
    return node;
  }

  /** Rewrites a unit; returns the rewritten unit. */
  default CompilationUnit transform(CompilationUnit unit) {
    return unit;
  }

  /** Prepares the output unit for printing; returns the unit to print. */
  default CompilationUnit addMockLifecycle(CompilationUnit unit) {
    return transform(unit);
  }
}
