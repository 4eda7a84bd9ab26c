package com.zalviren.cover.commons.listeners;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/**
 * Provides simplified / general callback hooks for diffblue-cover
 */
public interface LifecycleListener {
    /**
     * Called when diffblue-cover is about to start processing anything.
     */
    default void onStart() {
        // Report only when necessary.
    }

    /**
     * Called when diffblue-cover is about to start processing a group of methods.
     * @param methodGroup a set of related method calls
     */
    default void onGroupStart(final MethodGroup methodGroup) {
        // Report only when necessary.
    }

    /**
     * Called when diffblue-cover is about to finish processing a group of methods.
     *
     * @param methodGroup the method group which finished
     * @param resultMessage result message
     * @param updated if the input code was updated
     */
    default void onGroupEnd(
            final MethodGroup methodGroup,
            final Optional<BaseMessage> resultMessage,
            final boolean updated) {
        // Report only when necessary.
    }
}
