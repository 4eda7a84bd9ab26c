package com.zalviren.cover.message.refactoring;

import java.util.Collections;
import java.util.List;

/**
 * Marker interface to signal that this message should ideally be avoided.  For example the method is unreachable
 * and cannot be called by a test.
 */
public interface ShouldBeRefactorable extends RefactorableBase {

    /**
     * Empty by default; implementers may override to list refactorings that fix the issue.
     */
    @Override
    default List<RefactoringPrimitive> getRefactorings() {
        return Collections.emptyList();
    }

}
