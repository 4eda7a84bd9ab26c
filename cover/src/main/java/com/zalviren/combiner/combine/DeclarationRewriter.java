package com.zalviren.combiner.combine;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.cover.commons.test.GeneratedChanged;
import com.zalviren.cover.commons.test.GeneratedSkeleton;
import com.zalviren.cover.commons.test.GeneratedUnchanged;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Optional;

/**
 * Decides what a new test method does to an existing test method of the same name, by the marker
 * on the existing one: a {@link GeneratedChanged} or {@link GeneratedSkeleton} test is replaced by
 * the new one, a {@link GeneratedUnchanged} test is left as it is and the new one dropped. Other
 * tests (hand-written, or marked as edited by hand) stay, and the new test is added beside them
 * under a free name, unless a test of the class has its statements.
 */
final class DeclarationRewriter implements TestRewriter {

  private CompilationUnit unit;

  @Override
  public void scan(CompilationUnit unit) {
    this.unit = unit;
  }

  @Override
  public ChangeSetAction process(BasicCodeGenerationLocation kind, ChangeSetAction action) {
    if (kind != BasicCodeGenerationLocation.TEST_METHOD || unit.getTypes().isEmpty()) {
      return action;
    }
    MethodDeclaration test = (MethodDeclaration) action.getNode();
    Optional<MethodDeclaration> existing = unit.getType(0).getMethodsByName(test.getNameAsString())
        .stream()
        .filter(method -> method.getParameters().isEmpty())
        .findFirst();
    if (existing.isPresent()) {
      if (isMarked(existing.get(), GeneratedChanged.class)
          || isMarked(existing.get(), GeneratedSkeleton.class)) {
        existing.get().replace(test);
        action.setEnabled(false);
      } else if (isMarked(existing.get(), GeneratedUnchanged.class)) {
        action.setEnabled(false);
      }
    }
    // A test whose statements a test of the class already has (one of an earlier run) is dropped.
    final String body = ChangeSet.getBodyText(test);
    if (action.isEnabled() && unit.getType(0).getMethods().stream()
        .anyMatch(method -> body != null && body.equals(ChangeSet.getBodyText(method)))) {
      action.setEnabled(false);
    }
    return action;
  }

  private static boolean isMarked(MethodDeclaration method, Class<?> marker) {
    return method.getAnnotations().stream()
        .anyMatch(annotation -> annotation.getName().getIdentifier().equals(marker.getSimpleName()));
  }
}
