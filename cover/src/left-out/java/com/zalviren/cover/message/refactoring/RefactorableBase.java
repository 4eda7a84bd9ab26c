/*
 * Declares the list of refactorings, which Jackson leaves out of serialized output.
 */
package com.zalviren.cover.message.refactoring;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public interface RefactorableBase {

  @JsonIgnore
  List<RefactoringPrimitive> getRefactorings();
}
