package com.zalviren.cover.message.refactoring;

import java.util.Collections;
import java.util.List;

/**
 * Marker interface to signal that this message would not ideally be refactor-able.  For example tests may fail for a
 * transient reason that cannot be refactored, else tests may fail for a reason that it does not make sense to refactor.
 * For example, failing test from the project we wish to test should be fixed manually.
 *
 * This marker interface differs from {@link ShouldBeRefactorable} in that there are no refactors even suggested for this
 * message, versus messages implementing {@link ShouldBeRefactorable} may also suggest refactoring that will fix the
 * issue.
 */
public interface NotRefactorable extends RefactorableBase {

    /**
     * Always empty, so messages with this marker offer no refactorings. ShouldBeRefactorable also
     * starts empty but is meant to list fixes.
     */
    @Override
    default List<RefactoringPrimitive> getRefactorings() {
        return Collections.emptyList();
    }

}
