package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithMembers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps only the first helper method of each name starting with testNGMock and disables any later
 * ones with the same name.
 */
public final class MockMethodDeduplicator implements TestRewriter {

  // There can be only one of each name.
  private final Set<String> testNGMockNames = new HashSet<>();

  @Override
  public final void scan(CompilationUnit input) {
    // Overwrites earlier state, so the names reflect only the unit being scanned.
    testNGMockNames.clear();
    input
        .getTypes()
        .stream()
        .map(NodeWithMembers::getMethods)
        .flatMap(Collection::stream)
        .filter(this::isTestNGMockMethod)
        .map(MethodDeclaration::getNameAsString)
        .forEach(testNGMockNames::add);
  }

  @Override
  public final ChangeSetAction visit(BasicCodeGenerationLocation kind, ChangeSetAction action) {
    if (kind != BasicCodeGenerationLocation.HELPER_METHOD) {
      return action;
    }

    if (!isTestNGMockMethod((MethodDeclaration)action.getNode())) {
      return action;
    }

    // The first such helper of each name is kept, and any that follow with that name are
    // treated as duplicates.
    if (testNGMockNames.add(((MethodDeclaration)action.getNode()).getNameAsString())) {
      return action;
    }

    action.setEnabled(false);
    return action;
  }

  private boolean isTestNGMockMethod(MethodDeclaration method) {
    // Prefix match covers both testNGMockSetup and testNGMockTeardown, the names
    // MockitoSetupGenerator gives its methods.
    return method.getNameAsString().startsWith("testNGMock");
  }

  @Override
  public final CompilationUnit finish(CompilationUnit output) {
    return output;
  }
}
