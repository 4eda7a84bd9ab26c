/*
 * Returns the same empty default as NotRefactorable; implementers may override getRefactorings to
 * supply real operations.
 */
package com.zalviren.cover.message.refactoring;

import java.util.Collections;
import java.util.List;

public interface ShouldBeRefactorable extends RefactorableBase {

  @Override
  default List<RefactoringPrimitive> getRefactorings() {
    return Collections.emptyList();
  }
}
