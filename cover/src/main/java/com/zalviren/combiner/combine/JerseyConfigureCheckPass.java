package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.cover.commons.frameworks.JerseyFramework;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithMembers;

import java.util.Collection;

/**
 * Keeps at most one Jersey {@code configure()} helper method per test class.
 *
 * <p>In {@link #scan(CompilationUnit)}, it records whether the unit already has a configure
 * method. During {@link #process(BasicCodeGenerationLocation, ChangeSetAction)} a configure helper
 * method is unmarked if the unit already has one or one has been seen before.
 */
public final class JerseyConfigureCheckPass implements TestRewriter {

  private final JerseyFramework framework;

  /** Tracks whether there is already one configure method on the type. */
  private boolean hasConfigureInUnit = false;

  /** Tracks whether we have seen the configure method. */
  private boolean configureSeen = false;

  public JerseyConfigureCheckPass(JerseyFramework framework) {
    this.framework = framework;
  }

  @Override
  public final void scan(CompilationUnit node) {
    // Recomputed on each scan across the methods of every top-level type in the unit.
    this.hasConfigureInUnit =
        node.getTypes().stream()
            .map(NodeWithMembers::getMethods)
            .flatMap(Collection::stream)
            .anyMatch(m -> JerseyConfigureMethods.isConfigureMethod(this.framework, m));
  }

  @Override
  public final CompilationUnit transform(CompilationUnit node) {
    return node;
  }

  @Override
  public final ChangeSetAction process(
      BasicCodeGenerationLocation kind, ChangeSetAction changeSet) {
    // We only need to check helper methods.
    if (kind != BasicCodeGenerationLocation.HELPER_METHOD) {
      return changeSet;
    }

    MethodDeclaration node = (MethodDeclaration) changeSet.getNode();

    if (!JerseyConfigureMethods.isConfigureMethod(this.framework, node)) {
      return changeSet;
    }

    // The node is kept but unmarked. buildResult then reports only the scope, without class or
    // method name.
    if (this.hasConfigureInUnit || this.configureSeen) {
      changeSet.setMarked(false);
      return changeSet;
    }

    // The first configure helper is kept and any later one is unmarked. The flag never resets, so
    // one instance serves one test class.
    this.configureSeen = true;
    return changeSet;
  }
}
