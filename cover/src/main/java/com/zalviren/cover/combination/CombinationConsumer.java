package com.zalviren.cover.combination;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.cover.commons.reflect.MethodGroup;

/**
 * A functional interface for when we want to pass in a lambda to be executed
 * somewhere in the execution but we don't care about what it returns.
 */
@FunctionalInterface
public interface CombinationConsumer {
    /**
     * Called once per class and change set pair. It returns nothing, so any outcome must be
     * recorded by the callee.
     */
    void accept(MethodGroup cls, ChangeSet changeSet);
}
