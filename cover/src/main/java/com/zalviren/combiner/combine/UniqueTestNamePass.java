package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This performs the rename pass. It is configured with a {@link NamingStrategy}.
 *
 * <p>In {@link #scan(CompilationUnit)}, it visits every method of the first type. While
 * visiting, it extracts the method names and stores them in a local set.
 *
 * <p>During {@link #process(BasicCodeGenerationLocation, ChangeSetAction)} it uses the local set of
 * used names. If the change has yet to be seen, then it adds the name to the local set. Otherwise,
 * it renames the change and puts the renamed name in the local set.
 */
public final class UniqueTestNamePass implements TestRewriter {

  /**
   * Names accumulate across every scan and process call and are never cleared.
   */
  private final Set<String> usedNames = new LinkedHashSet<>();

  private final NamingStrategy nameGenerator;

  public UniqueTestNamePass(NamingStrategy nameGenerator) {
    this.nameGenerator = nameGenerator;
  }

  @Override
  public final void scan(CompilationUnit node) {
    // No type declared in the unit.
    if (node.getTypes().isEmpty()) {
      return;
    }
    // Only methods of the first type are recorded; overloads count once.
    node.getType(0).getMethods().stream()
        .map(NodeWithSimpleName::getNameAsString)
        .forEach(usedNames::add);
  }

  @Override
  public final CompilationUnit transform(CompilationUnit node) {
    return node;
  }

  @Override
  public final ChangeSetAction process(
      BasicCodeGenerationLocation kind, ChangeSetAction changeSet) {
    // We only need to replace test methods.
    if (kind != BasicCodeGenerationLocation.TEST_METHOD) {
      return changeSet;
    }

    MethodDeclaration node = (MethodDeclaration) changeSet.getNode();

    // add returns false when the name is taken, which triggers a rename.
    if (this.usedNames.add(node.getNameAsString())) {
      return changeSet;
    }

    // The new name is recorded, so later duplicates avoid it too.
    final String renamedMethod = this.nameGenerator.uniqueName(node.getNameAsString(), this.usedNames);
    this.usedNames.add(renamedMethod);
    // The parsed node is cloned before renaming, and setNode marks the action again.
    node = (MethodDeclaration) changeSet.getNode().clone();
    node.setName(renamedMethod);
    changeSet.setNode(node);
    return changeSet;
  }
}
