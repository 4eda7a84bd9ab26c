/*
 * Mixin whose default getRefactorings returns an empty, unmodifiable list, so implementers offer
 * no refactorings.
 */
package com.zalviren.cover.message.refactoring;

import java.util.Collections;
import java.util.List;

public interface NotRefactorable extends RefactorableBase {

  @Override
  default List<RefactoringPrimitive> getRefactorings() {
    return Collections.emptyList();
  }
}
