package com.zalviren.cover.message.refactoring;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Base for messages that report the refactorings which could address them.
 */
public interface RefactorableBase {

    /**
     * Ignored by Jackson, so refactorings are never serialized with the message.
     */
    @JsonIgnore
    List<RefactoringPrimitive> getRefactorings();

}
