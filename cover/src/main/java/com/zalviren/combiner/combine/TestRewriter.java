package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.Node;

/**
 * One pass of the {@link TestMerger}: it sees the existing test unit once, then every snippet of
 * the change sets before it is applied, and may change, rename or disable it.
 */
public interface TestRewriter {

  /** Looks at the existing unit before any snippet is visited. */
  default void scan(CompilationUnit unit) {
    initialize(unit);
  }

  /** Records what the pass needs from the existing unit. */
  default void initialize(CompilationUnit unit) {}

  /** Rewrites the existing unit; returns the unit to merge into. */
  default CompilationUnit transform(CompilationUnit unit) {
    return unit;
  }

  /** Ends the scan of the existing unit; returns the unit to merge into. */
  default CompilationUnit finish(CompilationUnit unit) {
    return transform(unit);
  }

  /** Called after each change set has been applied. */
  default void initialize() {
    reset();
  }

  /** Forgets what the pass learned from the last change set. */
  default void reset() {}

  /** Called before the snippet of an action is visited. */
  default void beforeVisit(BasicCodeGenerationLocation kind, Node node) {}

  /** Visits the snippet of an action; returns the action to pass on. */
  default ChangeSetAction visit(BasicCodeGenerationLocation kind, ChangeSetAction action) {
    visitNode(kind, action.getNode());
    return process(kind, action);
  }

  /** Processes an action; returns the action to pass on. */
  default ChangeSetAction process(BasicCodeGenerationLocation kind, ChangeSetAction action) {
    return action;
  }

  /** Visits the parsed snippet of an action. */
  default void visitNode(BasicCodeGenerationLocation kind, Node node) {}
}
