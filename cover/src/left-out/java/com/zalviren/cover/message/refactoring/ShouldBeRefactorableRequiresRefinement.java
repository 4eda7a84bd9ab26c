/*
 * Another RefactorableBase mixin whose default yields an unmodifiable empty list unless an
 * implementer overrides it.
 */
package com.zalviren.cover.message.refactoring;

import java.util.Collections;
import java.util.List;

public interface ShouldBeRefactorableRequiresRefinement extends RefactorableBase {

  @Override
  default List<RefactoringPrimitive> getRefactorings() {
    return Collections.emptyList();
  }
}
