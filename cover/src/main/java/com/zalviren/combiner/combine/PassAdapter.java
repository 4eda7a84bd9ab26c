/*
 * Wraps a UnitStage so it can run as a TestRewriter: scan and visitNode forward to the stage,
 * while transform and process pass their input through unchanged.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.Node;

/** Makes a {@link UnitStage} available within the pipeline as a {@link TestRewriter}. */
final class PassAdapter implements TestRewriter {
  private final UnitStage delegate;

  private PassAdapter(UnitStage delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void visitNode(BasicCodeGenerationLocation kind, Node node) {
    // The stage's return value is discarded here, so only changes it makes to node itself remain.
    this.delegate.transform(node);
  }

  @Override
  public final void scan(CompilationUnit node) {
    this.delegate.scan(node);
  }

  @Override
  public final CompilationUnit transform(CompilationUnit node) {
    return node;
  }

  @Override
  public final ChangeSetAction process(BasicCodeGenerationLocation kind, ChangeSetAction action) {
    return action;
  }

  static PassAdapter adapt(UnitStage stage) {
    return new PassAdapter(stage);
  }
}
