package com.zalviren.cover.message.refactoring;

import java.util.Collections;
import java.util.List;

/**
 * Marker interface to signal that this message would ideally be avoided.  For example an interactive class that
 * loads data from a network call.  Tests will fail, but this could be refactored into allowing testable system provided
 * data.  Requires refinement.
 */
public interface ShouldBeRefactorableRequiresRefinement extends RefactorableBase {

    /**
     * Empty by default, so messages with this marker, such as failing tests, suggest no
     * refactoring yet.
     */
    @Override
    default List<RefactoringPrimitive> getRefactorings() {
        return Collections.emptyList();
    }

}
